// Stand-in, not the real class: only what this project calls, with plain defaults; a filter service for the tab.
package kd.epm.eb.business.approveBill.filter;

public class ApproveBillFilterFactory {

    public static ApproveBillFilterService getInstance(String qryType, String tabType) {
        return new ApproveBillFilterService(tabType);
    }
}
