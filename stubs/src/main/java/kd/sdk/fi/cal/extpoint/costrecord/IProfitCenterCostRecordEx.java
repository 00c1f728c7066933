// Stand-in for the host API: the extension point for profit-center cost records.
package kd.sdk.fi.cal.extpoint.costrecord;

public interface IProfitCenterCostRecordEx {
    /** Whether the standard fallback applies. */
    Boolean isUseStandardFallback();
}
