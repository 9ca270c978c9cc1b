/*
 * Holds a user's placement for a dimension range: a list of entries, a department's id, number and
 * name, a position, a company's id, number and name, and a picture URL. The outer class is
 * write-mostly, with getDeptId its only getter. The nested ExcelDimRangeUserInfoEntry class
 * declares setters for company, department, part-job, in-charge and checked fields.
 */
package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;

public class ExcelDimRangeUserInfo {

    /**
     * A raw List, so any element type is accepted, and the setter stores the list it is given, not
     * a copy.
     */
    private List userInfoEntry;

    private Object deptId;

    private Object deptNumber;

    private Object deptName;

    private String position;

    /**
     * Company fields are typed (Long, String) while the department fields are Object, so
     * department values keep whatever type the caller passed.
     */
    private Long compId;

    private String compNumber;

    private String compName;

    private Object userPicsUrl;

    public ExcelDimRangeUserInfo() {
    }

    public void setUserInfoEntry(List userInfoEntrys) {
        this.userInfoEntry = userInfoEntrys;
    }

    public void setDeptId(Object deptId) {
        this.deptId = deptId;
    }

    public void setDeptNumber(Object deptNumber) {
        this.deptNumber = deptNumber;
    }

    public void setDeptName(Object deptName) {
        this.deptName = deptName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setCompId(Long compId) {
        this.compId = compId;
    }

    public void setCompNumber(String compNumber) {
        this.compNumber = compNumber;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public void setUserPicsUrl(Object userPicsUrl) {
        this.userPicsUrl = userPicsUrl;
    }

    public Object getDeptId() {
        return deptId;
    }

    public static class ExcelDimRangeUserInfoEntry {

        public ExcelDimRangeUserInfoEntry() {
        }

        public void setCompanyId(Object companyId) {
        }

        public void setCompanyName(Object companyName) {
        }

        public void setCompanyNummber(Object companyNumber) {
        }

        public void setDepartmentId(Object departmentId) {
        }

        public void setDepartmentName(Object departmentName) {
        }

        public void setDepartmentNummber(Object departmentNumber) {
        }

        public void setDepartmentFullName(Object departmentFullName) {
        }

        public void setIspartjob(int value) {
        }

        public void setPosition(Object position) {
        }

        public void setIsIncharge(int value) {
        }

        public void setIsChecked(int value) {
        }

        public Object getDepartmentId() {
            return null;
        }
    }
}
