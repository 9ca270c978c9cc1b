// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.report.excel.exception;

public class KDEpmExportTimeoutException extends RuntimeException {
}
