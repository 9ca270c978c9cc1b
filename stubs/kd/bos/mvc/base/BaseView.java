// Stand-in, not the real class: a base-data view is a bill view (its members are the form view's).
package kd.bos.mvc.base;

public class BaseView extends kd.bos.mvc.bill.BillView {
}
