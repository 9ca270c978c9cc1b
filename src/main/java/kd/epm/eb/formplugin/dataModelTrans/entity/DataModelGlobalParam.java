/*
 * Holds the shared lookup tables for a data model transfer as one mutable object: dimension id and
 * number maps, member mappings between models, leaf flags, parent-to-member sets, members already
 * used, data marked for removal, and cached template models. Every getter returns the stored
 * reference itself, and every setter replaces it without copying, so changes made through a
 * returned map are seen by everyone holding this object. Apart from dimensionVirtualViewMemberMap,
 * each field starts as null and must be set before its getter is used. Only rubishDatas,
 * jsonDimMemberIsAreadyUsed and templataModels are typed as concurrent collections; the other
 * fields give no thread-safety of their own.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.epm.eb.spread.template.ITemplateModel;

public class DataModelGlobalParam {

    /**跨模型需要更新的成员映射*/
    private Map<String, Map<Long, Long>> needUpdateNumberMap;

    /**跨模型需要更新的PKID映射*/
    private Map<String, Map<Long, Long>> needUpdatePKIDMap;

    /**垃圾数据*/
    private ConcurrentHashMap<String,Set<Long>> rubishDatas;

    /** key:维度，value:map(member，Numberspare)**/
    private Map<String,Map<Long,String>> jsonDimNumberMap;

    /** 所有关联维度的数据迁移 忽略某些维度例如公司、期间、币种和账号（缓存）*/
    private List<Map<String,Object>> specialMapFromJson;

    /** key:维度，value:map(member，是否叶子)**/
    private Map<String,Map<Long,Boolean>> jsonDimNumberIsLeaf;

    /** key:维度，value:已经使用的member**/
    private ConcurrentHashMap<String,CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed;

    /** key:维度，value:映射(member父，member)**/
    private Map<String, Map<Long, Set<Long>>> jsonDimParentAndMember;

    /** key:维度id,value:维度number**/
    private Map<Long, String> dimenstionMap;
    /**
     * Set only through setDimenstionNumberMap; unlike dimenstionMap its keys are strings, and
     * nothing in this class keeps the two maps consistent.
     */
    private Map<String, String> dimenstionNumberMap;

    /** 维度因为No不同导致的member不同 **/
    private Map<String, Set<Long>> memberJsonMap;

    /**存储 维度dseq-维度号 对应关系*/
    private Map<String, Integer> dimenstionDseqMap;

    /**
     * Has the same shape as NumberJsonMap and jsonDimNumberMap; each is filled separately by its
     * own setter, and this class never reconciles them.
     */
    private Map<String, Map<Long,String>> NumberDBMap;

    private Map<String, Map<Long,String>> NumberJsonMap;

    /** 表模型缓存时候把所有页签缓存**/
    private ConcurrentHashMap<Long, ITemplateModel> templataModels;

    /** 虚拟字典维度所需的缓存，结构为[key，value]=[读取表id，该表关联的维度level0集合]
    例如：已经取到数据模型中见过该维度使用的id ，再去查询替换的id**/
    private Map<String,Set<String>> dimensionVirtualViewMemberMap = new HashMap<>(16);

    /**
     * This is the only getter that returns a non-null map on a new object, because the field
     * starts as an empty HashMap; calling the setter with null removes that guarantee.
     */
    public Map<String, Set<String>> getDimensionVirtualViewMemberMap() {
        return this.dimensionVirtualViewMemberMap;
    }

    public void setDimensionVirtualViewMemberMap(Map<String, Set<String>> dimensionVirtualViewMemberMap) {
        this.dimensionVirtualViewMemberMap = dimensionVirtualViewMemberMap;
    }

    public Map<String, Map<Long, Long>> getNeedUpdateNumberMap() {
        return this.needUpdateNumberMap;
    }

    public void setNeedUpdateNumberMap(
        Map<String, Map<Long, Long>> needUpdateNumberMap) {
        this.needUpdateNumberMap = needUpdateNumberMap;
    }

    public Map<String, Map<Long, Long>> getNeedUpdatePKIDMap() {
        return this.needUpdatePKIDMap;
    }

    public void setNeedUpdatePKIDMap(
        Map<String, Map<Long, Long>> needUpdatePKIDMap) {
        this.needUpdatePKIDMap = needUpdatePKIDMap;
    }

    /**
     * The outer map is concurrent but its values are plain Sets, so concurrent writes to one key's
     * set depend on the Set implementation the caller stored.
     */
    public ConcurrentHashMap<String, Set<Long>> getRubishDatas() {
        return this.rubishDatas;
    }

    public void setRubishDatas(ConcurrentHashMap<String, Set<Long>> rubishDatas) {
        this.rubishDatas = rubishDatas;
    }

    public Map<String, Map<Long, String>> getJsonDimNumberMap() {
        return this.jsonDimNumberMap;
    }

    public void setJsonDimNumberMap(
        Map<String, Map<Long, String>> jsonDimNumberMap) {
        this.jsonDimNumberMap = jsonDimNumberMap;
    }

    public List<Map<String, Object>> getSpecialMapFromJson() {
        return this.specialMapFromJson;
    }

    public void setSpecialMapFromJson(
        List<Map<String, Object>> specialMapFromJson) {
        this.specialMapFromJson = specialMapFromJson;
    }

    public Map<String, Map<Long, Boolean>> getJsonDimNumberIsLeaf() {
        return this.jsonDimNumberIsLeaf;
    }

    public void setJsonDimNumberIsLeaf(
        Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf) {
        this.jsonDimNumberIsLeaf = jsonDimNumberIsLeaf;
    }

    /**
     * Each value is a CopyOnWriteArraySet, so iteration works on a snapshot and never throws
     * ConcurrentModificationException while other threads add members. Every add copies the whole
     * backing array, which grows costly for large member sets.
     */
    public ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> getJsonDimMemberIsAreadyUsed() {
        return this.jsonDimMemberIsAreadyUsed;
    }

    public void setJsonDimMemberIsAreadyUsed(
        ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed) {
        this.jsonDimMemberIsAreadyUsed = jsonDimMemberIsAreadyUsed;
    }

    public Map<String, Map<Long, Set<Long>>> getJsonDimParentAndMember() {
        return this.jsonDimParentAndMember;
    }

    public void setJsonDimParentAndMember(
        Map<String, Map<Long, Set<Long>>> jsonDimParentAndMember) {
        this.jsonDimParentAndMember = jsonDimParentAndMember;
    }

    public Map<Long, String> getDimenstionMap() {
        return this.dimenstionMap;
    }

    public void setDimenstionMap(Map<Long, String> dimenstionMap) {
        this.dimenstionMap = dimenstionMap;
    }

    public Map<String, Set<Long>> getMemberJsonMap() {
        return this.memberJsonMap;
    }

    public void setMemberJsonMap(Map<String, Set<Long>> memberJsonMap) {
        this.memberJsonMap = memberJsonMap;
    }

    public Map<String, Integer> getDimenstionDseqMap() {
        return this.dimenstionDseqMap;
    }

    public void setDimenstionDseqMap(Map<String, Integer> dimenstionDseqMap) {
        this.dimenstionDseqMap = dimenstionDseqMap;
    }

    public Map<String, Map<Long, String>> getNumberDBMap() {
        return this.NumberDBMap;
    }

    public void setNumberDBMap(Map<String, Map<Long, String>> numberDBMap) {
        this.NumberDBMap = numberDBMap;
    }

    public Map<String, Map<Long, String>> getNumberJsonMap() {
        return this.NumberJsonMap;
    }

    public void setNumberJsonMap(Map<String, Map<Long, String>> numberJsonMap) {
        this.NumberJsonMap = numberJsonMap;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a put or get with a null Long id throws
     * NullPointerException instead of being cached.
     */
    public ConcurrentHashMap<Long, ITemplateModel> getTemplataModels() {
        return this.templataModels;
    }

    /**
     * Like the setters for rubishDatas and jsonDimMemberIsAreadyUsed, this requires the concrete
     * ConcurrentHashMap type, so a plain HashMap cannot be passed in.
     */
    public void setTemplataModels(
        ConcurrentHashMap<Long, ITemplateModel> templataModels) {
        this.templataModels = templataModels;
    }

    public Map<String, String> getDimenstionNumberMap() {
        return dimenstionNumberMap;
    }

    public void setDimenstionNumberMap(Map<String, String> dimenstionNumberMap) {
        this.dimenstionNumberMap = dimenstionNumberMap;
    }
}
