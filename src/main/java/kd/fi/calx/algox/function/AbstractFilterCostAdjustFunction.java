/*
 * Base for row filters over cost adjustment data: the constructor looks up the positions of five
 * columns once, so row tests read by index, and the helpers classify a row by creation type,
 * account type and period.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

public abstract class AbstractFilterCostAdjustFunction extends FilterFunction {

	private static final long serialVersionUID = 1L;
	
	protected final CalOutDataRangeHolder holder;
	protected final int createTypeIdx;
	protected final int periodIdIdx;
	protected final int costAccountIdx;
	protected final int billStatusIdx;
	protected final int accountTypeIdx;
	
	protected AbstractFilterCostAdjustFunction(RowMeta rowMeta, CalOutDataRangeHolder holder) {
		this.holder = holder;
		createTypeIdx = rowMeta.getFieldIndex("createtype");
		periodIdIdx = rowMeta.getFieldIndex("periodid");
		costAccountIdx = rowMeta.getFieldIndex("costaccount");
		billStatusIdx = rowMeta.getFieldIndex("billstatus");
		accountTypeIdx = rowMeta.getFieldIndex("accounttype");
	}
	
	/**
	 * True only for the codes F, N and B-A2; a null code gives false.
	 */
	protected boolean isGroupOrTailingType(String createType) {
		return "F".equals(createType) || "N".equals(createType) || "B-A2".equals(createType);
	}
	
	protected boolean isMovedAvgIntime(RowX row) {
		String accountType = row.getString(accountTypeIdx);
		return AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType);
	}
	
	/**
	 * When the holder has no current period for the row's cost account, every row passes;
	 * otherwise the row's period must equal it, and a null period fails.
	 */
	protected boolean isCurrentPeriod(RowX row) {
		Long costAccountId = row.getLong(costAccountIdx);
		Long curPeriodId = holder.getCurrentPeirod(costAccountId);
		if (curPeriodId == null) {
			return true;
		}
		Long periodId = row.getLong(periodIdIdx);
		return curPeriodId.equals(periodId);
	}
}
