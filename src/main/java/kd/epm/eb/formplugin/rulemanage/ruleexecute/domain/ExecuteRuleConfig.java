/*
 * Holds tuning settings for rule execution: page sizes for organization and dimension members,
 * batch size, maximum execution time, whether results are collected, whether a case or a single
 * rule is executed, and the paging settings for the Shrek filtering service. Every field except
 * orgPageSize starts from a default set in its declaration. The class only stores values, and each
 * setting is read and written through its own getter and setter pair.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * 规则
 */
public class ExecuteRuleConfig {


    /**
     * 公司维度分页大小
     */
    private int orgPageSize;

    /**
     * 维度成员分页大小 默认10000000
     */
    private int pageSize = 10000000;

    /**
     * 批次执行数
     */
    private int checkCancelSize = 3;

    /**
     * 方案或规则执行
     *
     * false ==》 规则执行
     * true  =======》方案执行
     */
    private boolean caseToExecution = false;

    /**
     * 任务最大执行时长
     */
    private int maxExecuteTime = 30;

    /**
     * 结果集汇总
     */
    private boolean collectResult = false;

    /* 瘦身服务 */

    /**
     * 自定义过滤组合成员页大小
     */
    private int customShrekPage = 1;

    /**
     * 权限过滤组合大小
     */
    private int rightCheckCart = 1000000;

    /**
     * 过滤组合策略
     */
    private int shrekPageType = 0;

    /**
     * 组合成员过滤页大小
     */
    private int customShrekCartPage = 1000000;

    /**
     * orgPageSize has no initializer, so it reads 0 until it is set.
     */
    public int getOrgPageSize() {
        return orgPageSize;
    }

    public void setOrgPageSize(int orgPageSize) {
        this.orgPageSize = orgPageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCheckCancelSize() {
        return checkCancelSize;
    }

    public void setCheckCancelSize(int checkCancelSize) {
        this.checkCancelSize = checkCancelSize;
    }

    public void setCaseToExecution(boolean caseToExecution) {
        this.caseToExecution = caseToExecution;
    }

    /**
     * The boolean getter uses the get prefix instead of is, so code that looks for
     * isCaseToExecution will not find it.
     */
    public boolean getCaseToExecution() {
        return this.caseToExecution;
    }

    public int getMaxExecuteTime() {
        return maxExecuteTime;
    }

    public void setMaxExecuteTime(int maxExecuteTime) {
        this.maxExecuteTime = maxExecuteTime;
    }

    /**
     * Defaults to false, so results are not collected unless this is switched on.
     */
    public boolean isCollectResult() {
        return collectResult;
    }

    public void setCollectResult(boolean collectResult) {
        this.collectResult = collectResult;
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getRightCheckCart() {
        return rightCheckCart;
    }

    public void setRightCheckCart(int rightCheckCart) {
        this.rightCheckCart = rightCheckCart;
    }

    /**
     * Defaults to 0; the meaning of each strategy number is decided by the code that reads it.
     */
    public int getShrekPageType() {
        return shrekPageType;
    }

    public void setShrekPageType(int shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public int getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    public void setCustomShrekCartPage(int customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }
}
