/*
 * Keeps a calculation row's cost-price source codes as a history string such as ",A,H,", with the
 * codes wrapped in commas and the newest code last. The static helpers split that string on commas
 * and drop empty pieces. They can then append or remove a code, read the last code, derive the
 * designated flag, or map the codes to their descriptions. setDescribeByCostpricesource combines
 * these helpers: it folds a row's pending source type into its history and decides whether an
 * outbound row becomes calculated cost. It records that choice in the report holder by row index
 * and sets the row's describe text.
 */
package kd.fi.calx.algox.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.report.CalOutRptHolder;

/**
 * 出库取价及调整单取价类型枚举
 *
 */
public enum CostPriceSourceTypeEnum {
	/**
	 * Each constant carries its history code, a designated flag of "1" or "0" that
	 * getDesignatedByCostPriceSource turns into a row's designated-cost setting, and a description
	 * computed once when the constant is created.
	 */
	DOCUMENT_SPECIFICATION("A","1",getDocumentSpecification()),//单据指定
	CALCULATE_IN_SPECIFICATION("B","1",getCalculateInSpecification()),//入库汇总核算
	EXP_BILL_SPECIFICATION("C","1",getExpBillSpecification()),//异常成本处理
	PAY_ABLE_SPECIFICATION("D","1",getPayableSpecification()),//应付反写
	COST_PAY_ABLE_SPECIFICATION("E","1",getCostPayableSpecification()),//成本反写
	GROUP_COST_SPECIFICATION("F","0",getGroupCostSpecification()),//成组成本
	GET_COST_SPECIFICATION("G","0",getCostSpecification()),//取价成本
	CALCULATE_COST_SPECIFICATION("H","0",getCalculateCostSpecification()),//计算成本
	FEE_TEMP_SPECIFICATION("I","1",getFeeTempSpecification()),//费用暂估
	FEE_SHARE_SPECIFICATION("J","1",getFeeShareSpecification()),//费用分摊
	STAND_COST_SPECIFICATION("K","1",getStandCostSpecification()),//同步取标准成本
    ACTUAL_COST_SPECIFICATION("L","0",getActualCostSpecification()),//实际成本价
    PROFITCENTER_COST_SPECIFICATION("M","1",getProFitCenterCostSpecification());//利润中心取价

	/**
	 * Single-letter code written into the comma-wrapped history and matched by getEnumByValue.
	 */
	private String value;
	/**
	 * Holds "1" or "0"; a row with a pending source type is marked as designated cost only when
	 * this flag is "1".
	 */
	private String designated;

	private String desc;

	private static String getDocumentSpecification() {
		return ResManager.loadKDString("单据指定", "CostPriceSourceTypeEnum_0", "fi-calx-algox");
	}

	private static String getCalculateInSpecification() {
		return ResManager.loadKDString("入库汇总核算", "CostPriceSourceTypeEnum_1", "fi-calx-algox");
	}

	private static String getExpBillSpecification() {
		return ResManager.loadKDString("异常成本处理", "CostPriceSourceTypeEnum_2", "fi-calx-algox");
	}

	private static String getPayableSpecification() {
		return ResManager.loadKDString("应付反写", "CostPriceSourceTypeEnum_3", "fi-calx-algox");
	}

	private static String getCostPayableSpecification() {
		return ResManager.loadKDString("成本反写", "CostPriceSourceTypeEnum_4", "fi-calx-algox");
	}

	private static String getGroupCostSpecification() {
		return ResManager.loadKDString("成组成本", "CostPriceSourceTypeEnum_5", "fi-calx-algox");
	}

	private static String getCostSpecification() {
		return ResManager.loadKDString("取价成本", "CostPriceSourceTypeEnum_6", "fi-calx-algox");
	}

	private static String getCalculateCostSpecification() {
		return ResManager.loadKDString("计算成本", "CostPriceSourceTypeEnum_7", "fi-calx-algox");
	}

	private static String getFeeTempSpecification() {
		return ResManager.loadKDString("费用暂估", "CostPriceSourceTypeEnum_8", "fi-calx-algox");
	}

	private static String getFeeShareSpecification() {
		return ResManager.loadKDString("费用分摊", "CostPriceSourceTypeEnum_9", "fi-calx-algox");
	}

	private static String getStandCostSpecification() {
		return ResManager.loadKDString("同步取标准成本", "CostPriceSourceTypeEnum_10", "fi-calx-algox");
	}

	private static String getActualCostSpecification() {
		return ResManager.loadKDString("实际成本价", "CostPriceSourceTypeEnum_11", "fi-cal-common");
	}

	private static String getProFitCenterCostSpecification() {
		return ResManager.loadKDString("利润中心取价", "CostPriceSourceTypeEnum_12", "fi-cal-common");
	}

	public String getDesignated() {
		return designated;
	}

	public String getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	CostPriceSourceTypeEnum(String value,String designated,String desc) {
		this.value=value;
		this.designated = designated;
		this.desc=desc;
	}

	/**
	 * Linear scan over all constants, so a null, unknown or comma-wrapped value returns null;
	 * callers pass single codes already split out of the history.
	 */
	public static CostPriceSourceTypeEnum getEnumByValue(String value) {
		for (CostPriceSourceTypeEnum type: values()){
			if(type.getValue().equals(value)) {
				return type;
			}
		}
		return null;
	}
	
	/**获取取价来源
	 * @param oldCostPriceSource 原取价来源
	 * @param newValue 新的取价类型
	 * @return 以逗号包围的取价来源
	 */
	public static String getCostPriceSourceValue(String oldCostPriceSource,String newValue) {

        // Moves newValue to the end of the history and drops any earlier copy of it. Example:
        // ",A,B," with newValue "A" splits to "", "A" and "B", keeps A and B, writes B and then A,
        // and returns ",B,A,". An empty or comma-only history gives ",newValue,".
        String newCostPriceSource=null;
		if(StringUtils.isEmpty(oldCostPriceSource)) {
            newCostPriceSource=newValue;
        }else {
		    List<String> costPriceSourceList=new ArrayList<>();
            String[] oldCostPriceSources = oldCostPriceSource.split(",");
            if(oldCostPriceSources!=null) {
                for (String oldCostPriceSourcestr : oldCostPriceSources) {
                    if(!StringUtils.isEmpty(oldCostPriceSourcestr)) {
                        costPriceSourceList.add(oldCostPriceSourcestr);
                    }
                }
            }
            if(costPriceSourceList.isEmpty()) {
                newCostPriceSource=newValue;
            }else {
                StringBuilder pricesourcesb=new StringBuilder();
                //将新的取价来源追加到队列后面
                for (int i = 0; i < costPriceSourceList.size(); i++) {
                    String priceSource = costPriceSourceList.get(i);
                    // newValue is dereferenced here, so it must be non-null whenever the history
                    // holds at least one code.
                    if(!newValue.equals(priceSource)) {
                        pricesourcesb.append(priceSource);
                        pricesourcesb.append(",");
                    }
                }
                pricesourcesb.append(newValue);
                newCostPriceSource=pricesourcesb.toString();
            }

        }

        // The result is comma-wrapped even for a single code; the split in every helper here turns
        // the wrapping commas into empty pieces, which are skipped.
        newCostPriceSource = "," + newCostPriceSource + ",";
		return newCostPriceSource;
	}
	
	/**已取价类型，删除已删除的取价类型
	 * @param oldCostPriceSource 原取价来源
	 * @param delete 要删除的取价类型
	 * @return 以逗号包围的取价来源
	 */
	public static String getDeleteCostPriceSourceValue(String oldCostPriceSource,String delete) {

	    // Removes every copy of delete and keeps the order of the rest. Example: ",A,B," with
	    // delete "A" gives ",B,". Returns null when the history is empty, holds only commas or
	    // holds no other code.
	    String newCostPriceSource=null;

        if(StringUtils.isEmpty(oldCostPriceSource)) {
            return newCostPriceSource;
        }

        List<String> costPriceSourceList=new ArrayList<>();
        String[] oldCostPriceSources = oldCostPriceSource.split(",");
        if(oldCostPriceSources!=null) {
            for (String oldCostPriceSourcestr : oldCostPriceSources) {
                if(!StringUtils.isEmpty(oldCostPriceSourcestr)) {
                    costPriceSourceList.add(oldCostPriceSourcestr);
                }
            }
        }
        if(costPriceSourceList.isEmpty()) {
            return newCostPriceSource;
        }
        StringBuilder pricesourcesb=new StringBuilder();
        //去掉要删除的取价类型
        for (int i = 0; i < costPriceSourceList.size(); i++) {
            String priceSource = costPriceSourceList.get(i);
            if(!delete.equals(priceSource)) {
                pricesourcesb.append(priceSource);
                pricesourcesb.append(",");
            }
        }
        if(pricesourcesb.length()>0) {
            // substring removes the comma the loop left after the last kept code, so no doubled
            // comma appears before the closing one.
            newCostPriceSource = "," + pricesourcesb.substring(0, pricesourcesb.length()-1) + ",";
        }
		return newCostPriceSource;
	}
	public static String getDesignatedByCostPriceSource(String oldCostPriceSource) {
		// Defaults to "0" for an empty history, a comma-only history, or one with no known code.
		// Otherwise each known code overwrites the flag, so the latest known code decides. ",A,F,"
		// yields "0" because F's flag replaces A's "1", and ",F,X," also yields "0" because the
		// unknown X is skipped.
		String designated="0";
        if(StringUtils.isEmpty(oldCostPriceSource)) {
            return designated;
        }

        List<String> costPriceSourceList=new ArrayList<>();
        String[] oldCostPriceSources = oldCostPriceSource.split(",");
        if(oldCostPriceSources!=null) {
            for (String oldCostPriceSourcestr : oldCostPriceSources) {
                if(!StringUtils.isEmpty(oldCostPriceSourcestr)) {
                    costPriceSourceList.add(oldCostPriceSourcestr);
                }
            }
        }
        if(costPriceSourceList.isEmpty()) {
            return designated;
        }
        for (int i = 0; i < costPriceSourceList.size(); i++) {
            String priceSource = costPriceSourceList.get(i);
            CostPriceSourceTypeEnum costPriceSourceTypeEnum = getEnumByValue(priceSource);
            if(costPriceSourceTypeEnum!=null) {
                designated=costPriceSourceTypeEnum.getDesignated();
            }
        }
		return designated;
	}
	public static String getCostpriceSourceSql() {
		// Parameters bind in this order: the history string, the designated-cost flag, then the
		// entry id; only those two columns of one entry change.
		String sql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
		return sql;
	}
	
	/**最后一次取价类型
	 * @param oldCostPriceSource 取价来源
	 * @return 最后一个取价类型
	 */
	public static String getLastByCostPriceSource(String oldCostPriceSource) {
		// Returns the last non-empty piece, so ",A,F," gives "F", and null for an empty or
		// comma-only string; the code is not checked against the constants.
		if(StringUtils.isEmpty(oldCostPriceSource)) {
            return null;
        }

        List<String> costPriceSourceList=new ArrayList<>();
        String[] oldCostPriceSources = oldCostPriceSource.split(",");
        if(oldCostPriceSources!=null) {
            for (String oldCostPriceSourcestr : oldCostPriceSources) {
                if(!StringUtils.isEmpty(oldCostPriceSourcestr)) {
                    costPriceSourceList.add(oldCostPriceSourcestr);
                }
            }
        }
        if(costPriceSourceList.isEmpty()) {
            return null;
        }
        return costPriceSourceList.get(costPriceSourceList.size()-1);
	}
	
	/**获取全称
	 * @param oldCostPriceSource 取价来源
	 * @return 逗号分隔的取价类型名称
	 */
	public static String getAllNameByCostPriceSources(String oldCostPriceSource) {
	    // Maps each known code to its description in history order, skipping unknown codes, and
	    // joins the results with single commas and no wrapping commas. ",A,X,H," yields the
	    // descriptions of A and H; the method returns null when no code is known.
	    if(StringUtils.isEmpty(oldCostPriceSource)) {
            return null;
        }

        List<String> costPriceSourceList=new ArrayList<>();
        String[] oldCostPriceSources = oldCostPriceSource.split(",");
        if(oldCostPriceSources!=null) {
            for (String oldCostPriceSourcestr : oldCostPriceSources) {
                if(!StringUtils.isEmpty(oldCostPriceSourcestr)) {
                    costPriceSourceList.add(oldCostPriceSourcestr);
                }
            }
        }
        if(costPriceSourceList.isEmpty()) {
            return null;
        }
		StringBuilder nameSb=new StringBuilder();
        for (int i = 0; i < costPriceSourceList.size(); i++) {
            String priceSource = costPriceSourceList.get(i);
            CostPriceSourceTypeEnum costPriceSourceTypeEnum = getEnumByValue(priceSource);
            if(costPriceSourceTypeEnum!=null) {
                nameSb.append(costPriceSourceTypeEnum.getDesc());
                nameSb.append(",");
            }
        }
        if(nameSb.length()>0) {
            String str = nameSb.substring(0, nameSb.length()-1);
            return str;
        }
		return null;
	}
	
	
	public static void setDescribeByCostpricesource(LocalRow row,boolean coverdesigoutcost ,CalOutRptHolder holder,int index,String exDescription) {
		String costpricesource = row.getCostpricesource();
		String costpriceSourceType = row.getCostpriceSourceType();
		// A pending source type first sets the designated-cost flag from that type alone and is
		// appended to the history, so the checks below see it as the latest code.
		if(StringUtils.isNotEmpty(costpriceSourceType)) {
			String designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpriceSourceType);
			row.setDesignatedcost(false);
			if ("1".equals(designated)) {
				row.setDesignatedcost(true);
			}
			costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, costpriceSourceType);
			row.setCostpricesource(costpricesource);
		}
		
		
		boolean updateEntry = false;
		boolean designatedcost = row.isDesignatedcost();
		String calbilltype = row.getCalbilltype();
		// Read after the pending type was appended: when a type is pending this equals that type,
		// otherwise it is the newest code already in the history.
		String oldcostpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
		// An outbound row switches to calculated cost when all of these hold. It is not
		// designated, or designation may be overridden. It is neither a zero-cost adjustment nor
		// cost-determined. Neither the pending code nor the latest code is group cost (F) or get
		// cost (G). No exception description was given.
		if((!designatedcost /**指定**/|| (coverdesigoutcost&&designatedcost)/**覆盖指定**/)&&"OUT".equals(calbilltype)&&(!row.isInvTxZeroCost()/**零成本调价**/)&&(!row.isCostDetermined()/**成本认定**/)&&!CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costpriceSourceType)&&!CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(oldcostpricesource) 
				&&!CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)&& !CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(oldcostpricesource)
				&&StringUtils.isEmpty(exDescription)) {
			updateEntry = true;
		}
		
		// A latest code of group cost also switches an outbound row to calculated cost, even when
		// it is designated. The row must not be a zero-cost adjustment, cost-determined or a
		// destination bill, and must have no exception description.
		if ("OUT".equals(calbilltype) && !row.isInvTxZeroCost()/** 零成本调价 **/ && !row.isCostDetermined() && !row.isDestBill()
				&& CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(oldcostpricesource) && StringUtils.isEmpty(exDescription)) {
			updateEntry = true;
		}
		
    	// The decision is stored for every processed index, false included.
    	holder.getUpdateCostPriceMap().put(index, updateEntry);
    	
    	if(updateEntry) {
    		// The pending type becomes calculated cost (H) and H moves to the end of the history;
    		// the new history is written back to the row together with the describe text.
    		row.setCostpriceSourceType(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
			costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
    		 String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if(StringUtils.isNotEmpty(costPriceSourceStr)) {
    			row.setCostpricesource(costpricesource);
            	holder.setDescribe(index, costPriceSourceStr);
            }
    	}else {

			// Reads the history back from the row because the first step may have replaced it;
			// setDescribe is skipped when the history holds no known code.
			costpricesource = row.getCostpricesource();
			String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
			if (StringUtils.isNotEmpty(costPriceSourceStr)) {
				holder.setDescribe(index, costPriceSourceStr);
			}
		}
	}
	
	/**获取成本调整单中与调整分录匹配的分录上的单据号
	 * @param adjustInfo 调整对象
	 * @return invbillnum
	 */
	public static String getCostAdjuestInvbillNum(CostAdjustInfo adjustInfo) {
		// Searches the adjustment bill's entryentity rows for the one whose id equals the info's
		// adjustment entry id and returns its invbillnum, stopping at the first match. A missing
		// bill, no match, or a null id on either side gives null.
		DynamicObject costAdjustBill = adjustInfo.getCostAdjustBill();
		String invbillnum = null;
        if(costAdjustBill!=null) {
            DynamicObjectCollection costAdjustBillEntrys = costAdjustBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAdjustBillEntry : costAdjustBillEntrys) {
                Long entryId = costAdjustBillEntry.getLong("id");
                Long adjustEntryId = adjustInfo.getCostAdjustEntryId();
                // The ids are compared as long values because == on two Long objects compares
                // references.
                if(entryId!=null&&adjustEntryId!=null&&entryId.longValue()==adjustEntryId.longValue()) {
                    invbillnum = costAdjustBillEntry.getString("invbillnum");
                    break;
                }
            }
        }
		return invbillnum;
	}
}
