/*
 * Tree node that carries per-status subtask counts, begin and end dates, a subtask status, an
 * extra id, sort fields and an id/name pair. addChildNode links parent and child in both
 * directions. iterate walks the subtree depth-first, visiting each node before its children, which
 * suits rolling up or collecting the counters. getAllCount sums the counters into a total. The
 * child list stays null until the first child is added, and hasChild treats null and empty alike.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

public class TreeNodeObj extends TreeNode {

    /**
     * Set on the child by addChildNode; setParentNode changes only this field, not any child list.
     */
    private TreeNodeObj parentNode;
    private List<TreeNodeObj> childNodes;
    /**
     * Every status count except overdue is summed by getAllCount.
     */
    private int submitted;
    private int notStart;
    private int starting;
    private int audited;
    private int overdue;
    private int readOnly;
    private int inComplete;
    private Date beginDate;
    private Date endDate;
    private SubTaskStatusEnum subTaskStatus;

    private Long extraId;
    private Object sortObj; // 排序字段

    private int level;
    private int desq;

    private Long fid;
    private String fname;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public Object getSortObj() {
        return sortObj;
    }

    public void setSortObj(Object sortObj) {
        this.sortObj = sortObj;
    }

    public TreeNodeObj() {

    }

    public TreeNodeObj(String name, Long id) {
        this.fid = id;
        this.fname = name;
    }

    @Override
    public void addChildNode(TreeNode childNode) {

        // A null child is ignored, and a non-TreeNodeObj child throws ClassCastException on the
        // cast below.
        if (childNode != null) {
            TreeNodeObj child = (TreeNodeObj) childNode;
            if (childNodes == null) {
                // The list is created lazily, so getChildNodes returns null for a leaf that never
                // had a child.
                childNodes = new LinkedList<>();
            }

            // There is no duplicate check, so adding the same child twice lists it twice.
            childNodes.add(child);
            child.parentNode = this;
        }
    }

    public TreeNodeObj getParentNode() {
        return parentNode;
    }


    public void setParentNode(TreeNodeObj parentNode) {
        this.parentNode = parentNode;
    }

    public List<TreeNodeObj> getChildNodes() {
        return childNodes;
    }

    /**
     * Replacing the list does not set parentNode on the new children.
     */
    public void setChildNodes(List<TreeNodeObj> childNodes) {
        this.childNodes = childNodes;
    }

    public int getSubmitted() {
        return submitted;
    }

    public void setSubmitted(int submitted) {
        this.submitted = submitted;
    }

    public int getNotStart() {
        return notStart;
    }

    public void setNotStart(int notStart) {
        this.notStart = notStart;
    }

    public int getStarting() {
        return starting;
    }

    public void setStarting(int starting) {
        this.starting = starting;
    }

    public int getAudited() {
        return audited;
    }

    public void setAudited(int audited) {
        this.audited = audited;
    }

    public int getOverdue() {
        return overdue;
    }

    public void setOverdue(int overdue) {
        this.overdue = overdue;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public Long getExtraId() {
        return extraId;
    }

    public void setExtraId(Long extraId) {
        this.extraId = extraId;
    }

    /**
     * For a root with children A (which has child A1) and B, the callback runs on root, A, A1, B
     * in that order; recursion depth equals tree depth.
     */
    public void iterate(Consumer<TreeNodeObj> callback) {
        callback.accept(this);
        if (hasChild()) {
            for (TreeNodeObj child : getChildNodes()) {
                child.iterate(callback);
            }
        }
    }

    @Override
    public boolean hasChild() {
        return (this.childNodes != null && this.childNodes.size() > 0);
    }

    public int getInComplete() {
        return inComplete;
    }

    public void setInComplete(int inComplete) {
        this.inComplete = inComplete;
    }

    /**
     * Overdue is left out: with notStart 2, starting 1, submitted 3, overdue 5 and the rest 0, the
     * result is 6.
     */
    public int getAllCount() {
        return notStart + starting + submitted + inComplete + audited + readOnly;
    }
}
