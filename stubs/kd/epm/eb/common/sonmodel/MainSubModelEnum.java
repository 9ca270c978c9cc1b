// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.sonmodel;

public enum MainSubModelEnum {
    Establish, Template, Examine, Bizrule, Account;

    public static MainSubModelEnum getEnumByTree(String freletype) {
        return null;
    }

    public String getEntity() {
        return null;
    }

    public static java.util.Set<String> getAllTreemodel() {
        return null;
    }

    public static String getNumberByTree(String reletype) {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getMemberTreemodel() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static Object getNumberTree(String key) {
        return null;
    }

    public static String getEnumByMemberTree(String string) {
        return null;
    }

    public Object getDseq() {
        return null;
    }

    public static class Examine {
    }

    public static class Template {
    }

    public static class Bizrule {
    }

    public static class Account {
    }

    public static class Establish {
    }

    public static class Entity {

        public static String getMemberTreemodel() {
            return null;
        }
    }
}
