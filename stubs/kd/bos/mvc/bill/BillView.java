// Stand-in, not the real class: only what this project calls; a bill view is a form view with the show parameter it
// is initialized with (the runner gives one as the source of afterLoadData).
package kd.bos.mvc.bill;

public class BillView extends kd.bos.mvc.form.FormView {
}
