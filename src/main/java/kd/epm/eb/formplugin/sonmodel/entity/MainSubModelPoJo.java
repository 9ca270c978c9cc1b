/*
 * Carries the sub-model wizard's state between steps. It holds the sub model's header fields, the
 * ids chosen as related data, and the member ids per dimension for each of the three steps. Every
 * field is a reference type, so an unset field stays null rather than taking a default value.
 * Getters return the stored collections themselves, so edits through them change this object.
 * Because the object is read from and written to the page cache, a change becomes visible to later
 * requests only after the object is put into the cache again.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sub model wizard's selections: the sub model's own fields, the related data chosen per step
 * (template, examine, business rule) and the members picked per dimension. It is kept in the page
 * cache through Java serialization, so every field must stay serializable.
 */
public class MainSubModelPoJo implements Serializable {

    /**
     * The version is fixed, so cached instances can still be read after compatible field changes.
     * Changing this value makes instances that are already in the cache fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long subModelAdmin;

    private Long datasource;

    private String foundway;

    /**
     * Model ids kept in list order; duplicates are not removed.
     */
    private List<Long> bizModels;

    private Long creator;

    /**
     * Date is serializable, so the creation and modification times survive the cache round trip.
     */
    private Date createtime;

    private Long modifier;

    private Date modifytime;

    /**
     * Sets of ids grouped under String keys. The HashMap and HashSet implementations that callers
     * put here must stay serializable.
     */
    private Map<String, Set<Long>> dataMap;

    private Map<String, String> upDimensionMap;

    private String subModelName;

    private String subModelNumber;

    private Long parentModel;

    private String text;

    private String startfy;

    /**
     * An Integer, so null means no value was chosen.
     */
    private Integer presetyear;

    private String transportRange;

    /**
     * A Boolean, so null, false and true are three distinct states.
     */
    private Boolean controldim;

    private String controlRange;

    private String controltype;

    private String page;

    /**
     * Entity member ids chosen in the business-rule step. The exa sets below hold the same for the
     * examine step, and the tem sets for the template step.
     */
    private Set<Long> bizEntitySet;

    private Set<Long> bizAccountSet;

    /**
     * Member ids of the remaining dimensions for the business-rule step, one set per String key.
     */
    private Map<String, Set<Long>> bizUserDefMap;

    private Set<Long> exaEntitySet;

    private Set<Long> exaAccountSet;

    private Map<String, Set<Long>> exaUserDefMap;

    private Set<Long> temEntitySet;

    private Set<Long> temAccountSet;

    private Map<String, Set<Long>> temUserDefMap;

    /**
     * The public no-arg constructor lets the object be built empty and then filled through its
     * setters.
     */
    public MainSubModelPoJo() {
    }

    public Long getSubModelAdmin() {
        return subModelAdmin;
    }

    public void setSubModelAdmin(Long subModelAdmin) {
        this.subModelAdmin = subModelAdmin;
    }

    public Long getDatasource() {
        return datasource;
    }

    public void setDatasource(Long datasource) {
        this.datasource = datasource;
    }

    public String getFoundway() {
        return foundway;
    }

    public void setFoundway(String foundway) {
        this.foundway = foundway;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Long> getBizModels() {
        return bizModels;
    }

    public void setBizModels(List<Long> bizModels) {
        this.bizModels = bizModels;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Map<String, Set<Long>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Set<Long>> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, String> getUpDimensionMap() {
        return upDimensionMap;
    }

    public void setUpDimensionMap(Map<String, String> upDimensionMap) {
        this.upDimensionMap = upDimensionMap;
    }

    public String getSubModelName() {
        return subModelName;
    }

    public void setSubModelName(String subModelName) {
        this.subModelName = subModelName;
    }

    public String getSubModelNumber() {
        return subModelNumber;
    }

    public void setSubModelNumber(String subModelNumber) {
        this.subModelNumber = subModelNumber;
    }

    public Long getParentModel() {
        return parentModel;
    }

    public void setParentModel(Long parentModel) {
        this.parentModel = parentModel;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStartfy() {
        return startfy;
    }

    public void setStartfy(String startfy) {
        this.startfy = startfy;
    }

    public Integer getPresetyear() {
        return presetyear;
    }

    public void setPresetyear(Integer presetyear) {
        this.presetyear = presetyear;
    }

    public String getTransportRange() {
        return transportRange;
    }

    public void setTransportRange(String transportRange) {
        this.transportRange = transportRange;
    }

    public void setControldim(Boolean controldim) {
        this.controldim = controldim;
    }

    public void setControlRange(String controlRange) {
        this.controlRange = controlRange;
    }

    public void setControltype(String controltype) {
        this.controltype = controltype;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public Set<Long> getBizEntitySet() {
        return bizEntitySet;
    }

    public void setBizEntitySet(Set<Long> bizEntitySet) {
        this.bizEntitySet = bizEntitySet;
    }

    public Set<Long> getBizAccountSet() {
        return bizAccountSet;
    }

    public void setBizAccountSet(Set<Long> bizAccountSet) {
        this.bizAccountSet = bizAccountSet;
    }

    public Map<String, Set<Long>> getBizUserDefMap() {
        return bizUserDefMap;
    }

    public void setBizUserDefMap(Map<String, Set<Long>> bizUserDefMap) {
        this.bizUserDefMap = bizUserDefMap;
    }

    public Set<Long> getExaEntitySet() {
        return exaEntitySet;
    }

    public void setExaEntitySet(Set<Long> exaEntitySet) {
        this.exaEntitySet = exaEntitySet;
    }

    public Set<Long> getExaAccountSet() {
        return exaAccountSet;
    }

    public void setExaAccountSet(Set<Long> exaAccountSet) {
        this.exaAccountSet = exaAccountSet;
    }

    public Map<String, Set<Long>> getExaUserDefMap() {
        return exaUserDefMap;
    }

    public void setExaUserDefMap(Map<String, Set<Long>> exaUserDefMap) {
        this.exaUserDefMap = exaUserDefMap;
    }

    public Set<Long> getTemEntitySet() {
        return temEntitySet;
    }

    public void setTemEntitySet(Set<Long> temEntitySet) {
        this.temEntitySet = temEntitySet;
    }

    public Set<Long> getTemAccountSet() {
        return temAccountSet;
    }

    public void setTemAccountSet(Set<Long> temAccountSet) {
        this.temAccountSet = temAccountSet;
    }

    public Map<String, Set<Long>> getTemUserDefMap() {
        return temUserDefMap;
    }

    public void setTemUserDefMap(Map<String, Set<Long>> temUserDefMap) {
        this.temUserDefMap = temUserDefMap;
    }
}
