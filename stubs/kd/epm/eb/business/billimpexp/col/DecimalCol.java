// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp.col;

public class DecimalCol extends ExcelCol {
}
