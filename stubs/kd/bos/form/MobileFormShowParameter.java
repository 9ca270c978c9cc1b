// Stand-in, not the real class: the show parameter of a mobile form, a form show parameter (form id, open style, custom
// params, caption and close callback kept as the form's).
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {

    public MobileFormShowParameter() {
    }
}
