// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.domain;

public class ExaminePage {

    public ExaminePage() {
    }

    public void setCurrentPage(int value) {
    }

    public void setPageSize(int value) {
    }

    public void setTotal(Object total) {
    }

    public void setFilters(String filters) {
    }

    public Object getFilters() {
        return null;
    }

    public Object getCurrentPage() {
        return null;
    }

    public Object getPageSize() {
        return null;
    }
}
