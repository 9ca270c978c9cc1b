// Stand-in, not the real class: an operation of this kind (the runner makes one for an op:<key> event of its type).
package kd.bos.entity.operate;

public class Submit extends kd.bos.form.operate.FormOperate {
}
