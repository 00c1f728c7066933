/*
 * Runs accounting for one reduce group. The rows are sorted and each is registered with the group
 * bill holder of a fresh context. The accounting type read from the rows then drives
 * createAccountType, and execute runs the resulting type.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.IAccountType;

public class NoneAccountTypeFunction extends AbstractAccountTypeFunction {

	private static final long serialVersionUID = 729220923445721258L;

	public NoneAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
		super(rowMeta, commonInfo, costAccountMap);
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		String accountTypeStr = "";
		// Sorting by bill entry, then by calbilltype and grouptype descending, fixes the order in
		// which rows are registered.
		DataSet dataSet = createDataSet(iterable).orderBy(new String[] { "bizbillentryid",
				"calbilltype desc", "grouptype desc" });
		try (dataSet) {
			AccountTypeContext ctx = createContext(collector);
			// A copy is iterated, so the sorted dataSet itself is what gets passed to
			// createAccountType. accountTypeStr ends as the last row's value and stays "" for an
			// empty group.
			for (Row row : dataSet.copy()) {
				ctx.getGroupBillHolder().addGroupRecord(row);

				accountTypeStr = row.getString("accountType");
			}
			List<IAccountType> accountTypeList = new ArrayList<>();
			IAccountType accountType = createAccountType(accountTypeStr, ctx, dataSet);
			// When no accounting type is found, the group ends without output; the try block still
			// closes dataSet.
			if (accountType == null) {
				// 找不到核算类型
				return;
			}
			accountTypeList.add(accountType);
			execute(ctx, accountTypeList);
		}
	}
}
