// Stand-in, not the real class: an operation of this kind (the runner makes one for an op:<key> event of its type).
package kd.bos.form.operate;

public class New extends FormOperate {
}
