/*
 * Holds shared state for one cost-calculation run over account-type rows. It turns each LocalRow
 * into a positional Object[] that follows resultRowMeta and passes it to the Collector. Rows are
 * built in three steps on the same array: createUpdateInfo sets the identity and quantity columns,
 * setUpdateCost fills the cost, element and original-detail columns, and collectCostUpdateInfo
 * emits the array. The GroupBillHolder is built once from the CommonInfo, and most accessors
 * simply read from that same CommonInfo.
 */
package kd.fi.calx.algox.function;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.JSONUtils;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostPrice4CalxHelper;

public class AccountTypeContext implements Serializable {
	private static final long serialVersionUID = -6421755584046840053L;
	private GroupBillHolder groupBillHolder;
	private Collector collector;
	private RowMeta resultRowMeta;
	private CommonInfo commonInfo;
	private CostPrice4CalxHelper priceHelper;
	// 写顺序的模数
	private int avgno = 8;

	/**
	 * Created on the first call and reused by every later call on this context.
	 */
	public CostPrice4CalxHelper getPriceHelper() {
		if (priceHelper == null) {
			priceHelper = new CostPrice4CalxHelper(); 
		}
		return priceHelper;
	}

	public AccountTypeContext(Collector collector, RowMeta resultRowMeta, CommonInfo info) {
		this.collector = collector;
		this.resultRowMeta = resultRowMeta;
		// The holder is built from the element map, running-mode map, parameter cache and rework
		// flag of info, and then gets the whole info as well.
		this.groupBillHolder = new GroupBillHolder(
				info.getElementMap(),
				info.getRunningModeMap(),
				info.getParamCache(),
				info.enableRework());
		this.groupBillHolder.setCommonInfo(info);
		this.commonInfo = info;
		// Runs on every construction, so the default of 8 is replaced by the CALX_MOD_VAL
		// parameter.
		avgno = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_MOD_VAL);
	}

	/**
	 * The array is sized to the result row's field count, and only columns 0 to 4, 19, 35 and 36
	 * are set here. The other columns stay null until setUpdateCost fills them, so the fixed
	 * indexes must match the field order of resultRowMeta.
	 */
	public Object[] createUpdateInfo(LocalRow row) {
		Field[] fields = resultRowMeta.getFields();
		Object[] obj = new Object[fields.length];
		obj[0] = row.getEntryId();
		obj[1] = row.isCalbycostelement();
		// A base quantity of 5 with signnum -1 is written as -5.
		obj[2] = row.getBaseqty().multiply(row.getSignnum()); // 正负数
		obj[3] = 10;
		obj[4] = row.getAmtprecision();
		obj[19] = row.getHeadid();
		obj[35] = row.getRptId();//报告id
		obj[36] = row.getCostDomainId();//成本域id
		return obj;
	}

	/**
	 * Amount columns are multiplied by signnum, but unit-cost columns are copied as they are. For
	 * example, an actual cost of 120 with signnum -1 gives -120 at index 5, while a unit cost of
	 * 24 stays 24 at index 13.
	 */
	public void setUpdateCost(LocalRow row, Object[] obj) {
		// 根据正负数量，返回实际金额
		BigDecimal signnum = row.getSignnum();
		obj[5] = row.getActualCost().multiply(signnum);
		obj[6] = row.getMaterialcost().multiply(signnum);
		obj[7] = row.getFee().multiply(signnum);
		obj[8] = row.getProcesscost().multiply(signnum); // 加工费
		obj[9] = row.getManufacturecost().multiply(signnum);
		obj[10] = row.getResource().multiply(signnum);
		obj[11] = row.getCostaccountid();
		obj[12] = row.getBizDate();
		obj[13] = row.getUnitActualCost();
		obj[14] = row.getUnitMaterialCost();
		obj[15] = row.getUnitFee();
		obj[16] = row.getUnitProcessCost();
		obj[17] = row.getUnitManufactureCost();
		obj[18] = row.getUnitResource();
		obj[19] = row.getHeadid();
		obj[25] = row.iscalculated();
		// 写顺序
		obj[26] = row.getHeadid().hashCode() % avgno;
		obj[27] = row.getBilltypenum();
		obj[28] = row.isDesignatedcost();
		obj[29] = row.getCalbilltype();
		obj[30] = row.getCostpricesource();
		obj[31] = row.getCostpriceSourceType();
		obj[32] = row.isEnableJoinCalute();
		obj[33] = row.getInterSettlePrice();
		obj[34] = row.getLocalSettleAmount();

		// 要素成本
		for (Map.Entry<Long, BigDecimal> entry : row.getElementCostMap().entrySet()) {
			// 正负数量
			obj[resultRowMeta.getFieldIndex(entry.getKey().toString())] = entry.getValue()
					.multiply(signnum);
		}

		// Element columns are found by name, not by fixed index. An element cost uses the element
		// id as its name and is signed, while a unit cost uses the id plus "unitcost" and is
		// unsigned.
		for (Map.Entry<Long, BigDecimal> entry : row.getElementUnitCostMap().entrySet()) {
			obj[resultRowMeta.getFieldIndex(entry.getKey().toString() + "unitcost")] = entry
					.getValue();
		}

		// 原始明细金额
		obj[37] = row.getOriginalActualCost() != null ? row.getOriginalActualCost().multiply(signnum) : BigDecimal.ZERO;
		// Original detail amounts are signed like the actual amounts, and a null source is written
		// as zero.
		obj[38] = row.getOriginalMaterialCost() != null ? row.getOriginalMaterialCost().multiply(signnum) : BigDecimal.ZERO;
		obj[39] = row.getOriginalFee() != null ? row.getOriginalFee().multiply(signnum) : BigDecimal.ZERO;
		obj[40] = row.getOriginalProcessCost() != null ? row.getOriginalProcessCost().multiply(signnum) : BigDecimal.ZERO;
		obj[41] = row.getOriginalManufactureCost() != null ? row.getOriginalManufactureCost().multiply(signnum) : BigDecimal.ZERO;
		obj[42] = row.getOriginalResource() != null ? row.getOriginalResource().multiply(signnum) : BigDecimal.ZERO;
		// 要素明细金额
		Map<Long, BigDecimal> origElementMap = row.getOriginalElementCostMap();
		// The original element amounts are stored as one JSON object, keyed by element id string,
		// with signed values. A null map, an empty map or a serialization error all give "{}".
		if (origElementMap != null && !origElementMap.isEmpty()) {
			Map<String, BigDecimal> origElementJsonMap = new HashMap<>(origElementMap.size());
			for (Map.Entry<Long, BigDecimal> e : origElementMap.entrySet()) {
				origElementJsonMap.put(e.getKey().toString(), e.getValue().multiply(signnum));
			}
			try {
				obj[43] = JSONUtils.toString(origElementJsonMap);
			} catch (IOException ex) {
				obj[43] = "{}";
			}
		} else {
			obj[43] = "{}";
		}
	}

	/**
	 * Call this after setUpdateCost so that every column of the array is filled before it is
	 * emitted as one RowX.
	 */
	public void collectCostUpdateInfo(Object[] costRecordUpdateInfo) {
		RowX updateInfoRow = new RowX(costRecordUpdateInfo);
		collector.collect(updateInfoRow);
	}

	public GroupBillHolder getGroupBillHolder() {
		return groupBillHolder;
	}

	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	/**
	 * This and the accessors below read CommonInfo on each call, so they always show its current
	 * values.
	 */
	public boolean isWriteRpt() {
		return commonInfo.isWriteRpt();
	}

	public boolean isOnlyWriteErrRpt() {
		return commonInfo.isOnlyWriteErrRpt();
	}

	public BalanceCalculator getBalanceCalculator() {
		return commonInfo.getBalanceCalculator();
	}

	public Map<Long, CostSubElement> getElementMap() {
		return commonInfo.getElementMap();
	}

	public ParamCache getParamCache() {
		return commonInfo.getParamCache();
	}

	public boolean enableRework() {
		return commonInfo.enableRework();
	}

	public boolean enableBalanceNeg() {
		return commonInfo.enableBalanceNeg();
	}

	public boolean enableLoopInBill() {
		return commonInfo.enableLoopInBill();
	}
	
	public boolean enableNoSrcOutReturn() {
		return commonInfo.enableNoSrcOutReturn();
	}

	public boolean enableZeroPrice() {
		return commonInfo.enableZeroPrice();
	}

	public boolean enableNegQtyPrice() { return commonInfo.enableNegQtyPrice(); }

	public boolean enableAvgNegPrice() { return commonInfo.enableAvgNegPrice(); }

	public List<String> getCalGroupCostImplClasses() { return commonInfo.getCalGroupCostImplClasses(); }

	public boolean enableMatrix() {
		return commonInfo.isMatrix();
	}

	public boolean enableCostatenddateenable() {
		return commonInfo.isCostatenddateenable();
	}

	public Date getCostatenddate() {
		return commonInfo.getCostatenddate();
	}

	public boolean enableCoverdesigoutcost() {
		return commonInfo.isCoverdesigoutcost();
	}

	public boolean getCalGroupAcct() {
		return commonInfo.getCalGroupAcct();
	}

	public Set<Long> getGroupAcctIds() {
		return commonInfo.getGroupAcctIds();
	}

	public String getCalNumber() {
		return commonInfo.getCalNumber();
	}

	public CommonInfo getCommonInfo() {
		return commonInfo;
	}
}
