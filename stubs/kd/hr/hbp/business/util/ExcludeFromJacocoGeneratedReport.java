/* Stand-in of the host platform: marks code that coverage reports leave out. */
package kd.hr.hbp.business.util;

public @interface ExcludeFromJacocoGeneratedReport {
}
