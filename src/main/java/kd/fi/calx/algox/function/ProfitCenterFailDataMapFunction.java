/*
 * Reads each row's `calparamstr` and decodes it against the fixed property list. Non-zero
 * `failentryid` and `failtype` values are copied into the `nfailueentryid` and `nfailuetype`
 * fields of the same row, which is then returned.
 */
package kd.fi.calx.algox.function;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.helper.CostRecCalParamHelper;

/**
 * 
 * <p>
 * 回写计价策略单据失败代码
 * <p/>
 *
 */
public class ProfitCenterFailDataMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * The helper uses this ordered name list both to decode `calparamstr` into values and to look
	 * up a value by name, so the string must follow this layout.
	 */
	private static final String LINEFILLBACK = "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype";
	private RowMeta rowMeta;
	
	public ProfitCenterFailDataMapFunction(RowMeta rowMeta){
		this.rowMeta = rowMeta;
	}
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		int calparamstrIndex = rowMeta.getFieldIndex("calparamstr");
		String calparamstr = rowX.getString(calparamstrIndex);
		// An empty parameter string, or one that decodes to no values, leaves the row unchanged.
		if(!StringUtils.isEmpty(calparamstr)) {
			List<Object> paramProValuesList = CostRecCalParamHelper.getParamProValuesList(LINEFILLBACK, calparamstr);
			if(!paramProValuesList.isEmpty()) {
				// 设置失败分录
				Long failentryid = (Long)CostRecCalParamHelper.getParamValue(LINEFILLBACK, paramProValuesList,
						"failentryid");
				// Null or zero means no failure entry, so the existing field value is kept. The
				// decoded value must be a Long for the cast above.
				if(failentryid!= null && failentryid.longValue()!= 0L) {
					int nfailueentryidIndex = rowMeta.getFieldIndex("nfailueentryid");
					rowX.set(nfailueentryidIndex, failentryid);
				}
				
				// 设置失败类型
				Integer failtype = (Integer)CostRecCalParamHelper.getParamValue(LINEFILLBACK, paramProValuesList,
						"failtype");
				// The decoded value must be an Integer. Zero leaves `nfailuetype` as it was.
				if(failtype!= null && failtype.intValue()!= 0) {
					int nfailuetypeIndex = rowMeta.getFieldIndex("nfailuetype");
					rowX.set(nfailuetypeIndex, failtype);
				}
			}
		}
		return rowX;
	}

}
