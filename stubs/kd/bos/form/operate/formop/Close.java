// Stand-in, not the real class: an operation of this kind (the runner makes one for an op:<key> event of its type).
package kd.bos.form.operate.formop;

public class Close extends kd.bos.form.operate.FormOperate {
}
