/*
 * Carries one row's settings as plain values: the full constructor fills all nine fields in order
 * and only getters follow, so a changed row needs a new instance; the empty constructor leaves ids
 * 0, flags false and texts null.
 */
package kd.epm.eb.formplugin.paramter;

/**
 * The control parameters of one organization row, as ParamterControlPlugin saves them into
 * eb_controlparameter; name holds the row's administrative org name.
 */
public class ControlParameterModel {

    private long orgid;
    private boolean showebbalance;
    private boolean showcheckmempermission;
    private boolean showbeyondmessage;
    private long parent;
    private boolean isinfluential;
    private String longnumber;
    private String name;
    private String orgnumber;

    public ControlParameterModel() {
    }

    /**
     * Arguments follow field order; the two ids are primitive longs, so an absent id must be
     * passed as 0.
     */
    public ControlParameterModel(long orgid, boolean showebbalance, boolean showcheckmempermission,
            boolean showbeyondmessage, long parent, boolean isinfluential, String longnumber, String name,
            String orgnumber) {
        this.orgid = orgid;
        this.showebbalance = showebbalance;
        this.showcheckmempermission = showcheckmempermission;
        this.showbeyondmessage = showbeyondmessage;
        this.parent = parent;
        this.isinfluential = isinfluential;
        this.longnumber = longnumber;
        this.name = name;
        this.orgnumber = orgnumber;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    /**
     * Getter of isinfluential with the is-prefix that boolean bean getters take, hence the doubled
     * Is.
     */
    public boolean isIsinfluential() {
        return isinfluential;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public boolean isShowebbalance() {
        return showebbalance;
    }

    public boolean isShowcheckmempermission() {
        return showcheckmempermission;
    }

    public boolean isShowbeyondmessage() {
        return showbeyondmessage;
    }

    public long getOrgid() {
        return orgid;
    }

    public String getName() {
        return name;
    }

    public long getParent() {
        return parent;
    }
}
