// Stand-in, not the real class: only what this project calls; the steps of the sub-model wizard in order, each with its
// number, step seq (dseq), the page (list or member tree) it shows and the entity of what it picks: establish, templates,
// examines, business rules, entity and account members. getEnumByTree/getNumberByTree/getNumberTree map between a step's
// page (the relation type saved with a sub-model) and its number; getEnumByMemberTree gives the page of the step of that seq.
package kd.epm.eb.common.sonmodel;

public enum MainSubModelEnum {
    Establish("establish", "1", "eb_mainsubmodel", "epm_model", "Establish"),
    Template("template", "2", "eb_templatelist", "eb_templateentity", "Templates"),
    Examine("examine", "3", "eb_examinelist", "eb_examine", "Examines"),
    Bizrule("bizrule", "4", "eb_bizrulesetlist", "eb_bizruleset", "Business rules"),
    Entity("Entity", "5", "epm_entitymembertree", "epm_entitymembertree", "Entity"),
    Account("Account", "6", "epm_accountmembertree", "epm_accountmembertree", "Account");

    private final String number;
    private final String dseq;
    private final String memberTreemodel;
    private final String entity;
    private final String name;

    MainSubModelEnum(String number, String dseq, String memberTreemodel, String entity, String name) {
        this.number = number;
        this.dseq = dseq;
        this.memberTreemodel = memberTreemodel;
        this.entity = entity;
        this.name = name;
    }

    /** The step showing this page (or picking this entity), else null. */
    public static MainSubModelEnum getEnumByTree(String freletype) {
        for (MainSubModelEnum e : values()) {
            if (e.memberTreemodel.equals(freletype) || e.entity.equals(freletype)) {
                return e;
            }
        }
        return null;
    }

    public String getEntity() {
        return entity;
    }

    public static java.util.Set<String> getAllTreemodel() {
        java.util.Set<String> trees = new java.util.LinkedHashSet<>();
        for (MainSubModelEnum e : values()) {
            trees.add(e.memberTreemodel);
        }
        return trees;
    }

    /** The number of the template, examine or business-rule step of this relation type, else null. */
    public static String getNumberByTree(String reletype) {
        MainSubModelEnum e = getEnumByTree(reletype);
        return e == Template || e == Examine || e == Bizrule ? e.number : null;
    }

    public String getName() {
        return name;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    /** The relation type (the page) of the step of this number. */
    public static Object getNumberTree(String key) {
        for (MainSubModelEnum e : values()) {
            if (e.number.equals(key)) {
                return e.memberTreemodel;
            }
        }
        return null;
    }

    /** The page of the step of this seq. */
    public static String getEnumByMemberTree(String dseq) {
        for (MainSubModelEnum e : values()) {
            if (e.dseq.equals(dseq)) {
                return e.memberTreemodel;
            }
        }
        return null;
    }

    public Object getDseq() {
        return dseq;
    }
}
