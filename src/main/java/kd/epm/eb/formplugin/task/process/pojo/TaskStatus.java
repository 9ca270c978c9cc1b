package kd.epm.eb.formplugin.task.process.pojo;

/**
 * The states the task monitor counts, named after its count columns ("nostart", "commited", ...,
 * upper-cased); ALL matches every task process.
 */
public enum TaskStatus {
    /**
     * ALL is the default target state of TaskProcessFilterInfo.
     */
    ALL, NOSTART, STARTTING, COMMITED, INCOMPLETE, AUDITED, OVERDUE, READONLY
}
