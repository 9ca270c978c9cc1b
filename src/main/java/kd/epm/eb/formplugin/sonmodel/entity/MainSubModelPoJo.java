package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainSubModelPoJo {

    public MainSubModelPoJo() {
    }

    public Map<String, String> getUpDimensionMap() {
        return null;
    }

    public void setSubModelAdmin(Object longValue) {
    }

    public void setDatasource(Object longValue) {
    }

    public void setFoundway(String foundway) {
    }

    public void setBizModels(List collect) {
    }

    public void setCreator(Object longValue) {
    }

    public void setCreatetime(Object date) {
    }

    public void setModifier(Object longValue) {
    }

    public void setModifytime(Object date) {
    }

    public void setDataMap(Map dataMap) {
    }

    public void setUpDimensionMap(Map dimension) {
    }

    public String getSubModelName() {
        return null;
    }

    public Object getSubModelNumber() {
        return null;
    }

    public Object getParentModel() {
        return null;
    }

    public Object getSubModelAdmin() {
        return null;
    }

    public String getText() {
        return null;
    }

    public Object getStartfy() {
        return null;
    }

    public Object getPresetyear() {
        return null;
    }

    public Object getDatasource() {
        return null;
    }

    public Object getFoundway() {
        return null;
    }

    public List<Long> getBizModels() {
        return null;
    }

    public void setTransportRange(String transportrange) {
    }

    public String getTransportRange() {
        return null;
    }

    public void setControldim(Boolean booleanValue) {
    }

    public void setControlRange(String string) {
    }

    public void setControltype(String controltype) {
    }

    public Map<String, Set<Long>> getDataMap() {
        return null;
    }

    public Set<Long> getBizEntitySet() {
        return null;
    }

    public void setBizEntitySet(Set entityMap) {
    }

    public Set<Long> getBizAccountSet() {
        return null;
    }

    public void setBizAccountSet(Set accountMap) {
    }

    public Map<String, Set<Long>> getBizUserDefMap() {
        return null;
    }

    public void setBizUserDefMap(Map userDefMap) {
    }

    public void setSubModelNumber(Object string) {
    }

    public void setSubModelName(Object string) {
    }

    public void setParentModel(Object longValue) {
    }

    public void setText(Object string) {
    }

    public void setStartfy(Object string) {
    }

    public void setPresetyear(Object integer) {
    }

    public void setPage(String card) {
    }

    public Object getPage() {
        return null;
    }

    public Set<Long> getExaEntitySet() {
        return null;
    }

    public void setExaEntitySet(Set entityMap) {
    }

    public Set<Long> getExaAccountSet() {
        return null;
    }

    public void setExaAccountSet(Set accountMap) {
    }

    public Map<String, Set<Long>> getExaUserDefMap() {
        return null;
    }

    public void setExaUserDefMap(Map userDefMap) {
    }

    public Set<Long> getTemEntitySet() {
        return null;
    }

    public void setTemEntitySet(HashSet hashSet) {
    }

    public Set<Long> getTemAccountSet() {
        return null;
    }

    public void setTemAccountSet(HashSet hashSet) {
    }

    public void setExaEntitySet(HashSet hashSet) {
    }

    public void setExaAccountSet(HashSet hashSet) {
    }

    public void setBizEntitySet(HashSet hashSet) {
    }

    public void setBizAccountSet(HashSet hashSet) {
    }

    public void setTemUserDefMap(Map userDefMap) {
    }

    public void setTemEntitySet(Set entityMap1) {
    }

    public void setTemAccountSet(Set accountMap1) {
    }

    public Map<String, Set<Long>> getTemUserDefMap() {
        return null;
    }

    public void setUpDimensionMap(HashMap hashMap) {
    }
}
