/*
 * Builds grouped costs for source and target bill entries and spreads them across each group.
 * Callers set the CommonInfo first, then feed each business-bill Row to addGroupRecord. That
 * method parses the row's serialized group-info values into BillGroupRecord objects, plus one
 * LocalRow per grouped entry kept in rowMap. getGroupedLocalRow later costs a target's group on
 * demand. Each source's cost is drawn in proportion to the quantity each child group occupies,
 * pooled per cost element or cost column, converted to the target currency, and spread over
 * targets by unit cost or by weight, with rounding residue left on one member. Results go into
 * each target's group-cost map and then its actual cost, after which registered add-price plugins
 * may adjust them.
 */
package kd.fi.calx.algox.groupbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CostElementHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.sdk.scmc.cal.extpoint.groupcost.ICalGroupCostAddPriceEx;

/**
 * 业务单据里面的分组缓存
 * 
 *
 */
public class GroupBillHolder {
   
    private static final Log logger = LogFactory.getLog(GroupBillHolder.class);
    
    /**
     * Passed to every LocalRow built here and iterated to read the 'group' plus id cost values, so
     * each key needs a matching field in the group-info row meta.
     */
    private Map<Long,CostSubElement> elementMap;
    
    /**
     * Group id to its record; one record collects every source and target entry of a group across
     * all rows fed to addGroupRecord.
     */
    private  Map<String,BillGroupRecord> groupRecordMap=new HashMap<>();
    
    /**
     * Group id plus batch index pairs already accepted by addGroupRecord(Row).
     */
    private Set<String> groupIdAndIndex=new HashSet<>(16);

    /**
     * Target entry id to the group record it was last registered under; getGroupedLocalRow looks
     * targets up here.
     */
    private Map<Long,BillGroupRecord> destRowRecordMap=new HashMap<>();
    
    //一个单据体可以有多个分组记录
    private Map<Long,List<BillGroupRecord>> srcRowRecordMap=new HashMap<>();
    
    /**
     * One LocalRow per grouped entry id, shared by every group the entry belongs to and updated in
     * place by allocation.
     */
    private Map<Long,LocalRow> rowMap=new HashMap<>();
    
    //存储标准成本的分组原始快照
    private Map<Long,LocalRow> oldMap=new HashMap<>();
    
    /**
     * Supplies per-account element mode, current periods and the entity-object sets used to filter
     * costs.
     */
    private ParamCache paramCache;
    
    /**
     * Running mode per account type value; an absent or 0 mode makes every row of that type
     * cost-determined.
     */
    private Map<String,Integer> runningModeMap;
    
    /**
     * When true, rework entries count as cost-determined under a non-zero running mode.
     */
    private boolean enableRework=false;
    
    /**
     * Not set by the constructor; provides the group-info row meta, the element map for record
     * cost fields, the default material element and the designated-cost override setting.
     */
    private CommonInfo commonInfo;
    
    public GroupBillHolder(Map<Long,CostSubElement> elementMap,
    		Map<String,Integer> runningModeMap,ParamCache paramCache,boolean enableRework) {
        this.elementMap=elementMap;
        this.runningModeMap=runningModeMap;
        this.paramCache=paramCache;
        this.enableRework=enableRework;
    }
    
    public void addGroupRecord(Row row) {
        String groupId=row.getString("groupid");
        
        if(groupId==null || groupId.equals("0")) {
            return;
        }
        
        String billGroupBillInfoValuesListStr=row.getString("groupinfovalues");
        if(StringUtils.isEmpty(billGroupBillInfoValuesListStr)) {
        	return;
        }
        
        List<Object> billGroupBillInfoValuesList=SerializationUtils.fromJsonString(billGroupBillInfoValuesListStr, List.class);
        Object groupBatchIndex=null;
        
        // Only the first member's last value is read as the batch index; with an empty list the
        // index stays null and the dedup key ends in 'null'.
        if(billGroupBillInfoValuesList.size()>0) {
            List<Object> groupInfos=(List)billGroupBillInfoValuesList.get(0);
            // 预留最后一个字段作为批次索引
            groupBatchIndex=groupInfos.get(groupInfos.size()-1);
        }
        
        //避免某些情况按批次循环取成员的时候，同一批出现两个相同的groupId,[groupId+批次索引]防止重复
        boolean addSuccess=groupIdAndIndex.add(groupId+","+groupBatchIndex);
        // A repeated group id and batch index means this batch was already registered, so the
        // whole row is skipped before any member is added a second time.
        if(!addSuccess) {
            return;
        }
        
        // Bill numbers are gathered only from source members (grouptype '0'); target members add
        // none.
        Set<String> groupsrcbillnoSet=new HashSet<>(16);
        
        for(Object billGroupBillInfoValuesObj:billGroupBillInfoValuesList) {
            List<Object> billGroupBillInfoValues=(List<Object>)billGroupBillInfoValuesObj;
            String grouptype=getGroupInfoValue(billGroupBillInfoValues,"grouptype");
            
            if("0".equals(grouptype)) {
                String groupsrcbillno=getGroupInfoValue(billGroupBillInfoValues,"groupsrcbillno");
                groupsrcbillnoSet.add(groupsrcbillno);
            }
        }
        
        // When the group already exists from an earlier row, bill numbers of its already-built
        // source rows are merged in, so the display string covers the whole group and not just
        // this row.
        BillGroupRecord billGroupRecord=groupRecordMap.get(groupId);
        if(billGroupRecord!=null) {
            for(Long srcEntryId:billGroupRecord.getSrcEntryIds()) {
                LocalRow curSrcRow=rowMap.get(srcEntryId);
                if(curSrcRow!=null) {
                    String srcRowBillnumber=curSrcRow.getBillnumber();
                    groupsrcbillnoSet.add(srcRowBillnumber);
                }
            }
        }
        
        String groupsrcbillnostr=null;
        StringBuilder groupsrcbillnoSb=new StringBuilder();
        if(!groupsrcbillnoSet.isEmpty()) {
            // Builds a comma list of at most three numbers; a fourth trims the trailing comma and
            // appends '...' plus a comma that the substring below removes. Example: {A,B,C,D}
            // gives 'A,B,C...', {A} gives 'A'. Which three appear follows HashSet iteration order.
            int i=0;
            for(String groupsrcbillno:groupsrcbillnoSet) {
                if(++i>3) {
                    groupsrcbillnoSb.deleteCharAt(groupsrcbillnoSb.length()-1).append("...").append(",");
                    break;
                }
                
                groupsrcbillnoSb.append(groupsrcbillno);
                groupsrcbillnoSb.append(",");
            }
            
            if(groupsrcbillnoSb.length()!=0) {
                groupsrcbillnostr=groupsrcbillnoSb.substring(0,groupsrcbillnoSb.length()-1);
            }
        }
        
        // Target rows already built for the group get the refreshed source-number string; rows
        // created below receive it through createGroupedLocalRow.
        if(billGroupRecord!=null) {
            for(Long desEntryId:billGroupRecord.getDestEntryIds()) {
                LocalRow curDesRow=rowMap.get(desEntryId);
                if(curDesRow!=null) {
                    curDesRow.setSrcbillno(groupsrcbillnostr);
                }
            }
        }
        
        // The setting id is looked up once per row and stamped only on group records created by
        // the member calls below; later rows of an existing group do not change it.
        Long bgsettingId = queryBgsettingByBizBillEntryId(row.getLong("bizbillentryid"));
        for(Object billGroupBillInfoValuesObj:billGroupBillInfoValuesList) {
            List<Object> billGroupBillInfoValues=(List<Object>)billGroupBillInfoValuesObj;
            addGroupRecord(billGroupBillInfoValues,row,groupsrcbillnostr,bgsettingId);
        }
    }
    
    /**
     * Registers one member. It creates the group record on first sight and the entry's LocalRow
     * once, then files the entry as source or target and updates the lookup maps. Members lacking
     * an entry id or cost account are ignored.
     */
    public void addGroupRecord(List<Object> billGroupBillInfoValues,Row row,String groupsrcbillnostr,Long bgsettingId) {
        boolean enablejoincalute=row.getBoolean("enablejoincalute");
        
        Long groupentryid=getGroupInfoValue(billGroupBillInfoValues,"groupentryid");
        
        Long costaccount=getGroupInfoValue(billGroupBillInfoValues,"groupcostaccount");
        
        String  groupId=getGroupInfoValue(billGroupBillInfoValues,"groupId");
       
        if(groupentryid==null || costaccount==null) {
            return;
        }
        
        BillGroupRecord groupRecord=groupRecordMap.get(groupId);
        // The first member seen fixes the record's completion flag, setting id and cost columns;
        // later members of the same group do not revise them. Cost fields always cover every
        // element id in commonInfo's element map.
        if(groupRecord==null) {
            groupRecord=new BillGroupRecord();
            groupRecord.setId(groupId);
            //同一个分组下的目标单有相同的完工状态，创建时取值
            groupRecord.setCompleted((Boolean)getGroupInfoValue(billGroupBillInfoValues,"iscompleted"));
            groupRecord.setGroupSettingId(bgsettingId);
            Set<Long> costFieldSet=new HashSet<>(16);
            costFieldSet.addAll(commonInfo.getElementMap().keySet());
            groupRecord.setCostFields(costFieldSet);
            
            String costcolumn=getGroupInfoValue(billGroupBillInfoValues,"costcolumn");
            
            // The column list may start with a comma; after trimming and stripping it,
            // ',materialcost,fee' splits into {materialcost, fee}.
            costcolumn=costcolumn.trim();
            if(costcolumn.startsWith(",")) {
                costcolumn=costcolumn.substring(1);
            }
            
            String[] costColumns=costcolumn.split(",");
            groupRecord.setCostColumn(new HashSet<>(Arrays.asList(costColumns)));
            
            groupRecordMap.put(groupId,groupRecord);
        }
        
        // An entry that appears in several groups, or as both source and target, shares one
        // LocalRow built from the first member's values.
        LocalRow localRow=rowMap.get(groupentryid);
        
        if(localRow==null) {
            localRow=createGroupedLocalRow(billGroupBillInfoValues, groupsrcbillnostr,enablejoincalute);
            rowMap.put(groupentryid, localRow);
            
            //标准成本的分组原始快照，每个分录只创建一次
            String accounttype=(String)billGroupBillInfoValues.get(commonInfo.getGroupInfoRowMeta().getFieldIndex("groupaccounttype"));
            // Standard-cost entries get a second, separately built row as a snapshot in oldMap, so
            // cost changes on the working row do not alter it.
            if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                LocalRow copyRow=createGroupedLocalRow(billGroupBillInfoValues, groupsrcbillnostr,enablejoincalute);
                oldMap.put(groupentryid, copyRow);
            }
        }
        
        String grouptype=getGroupInfoValue(billGroupBillInfoValues,"grouptype");
        
        BigDecimal groupOccupiedQty=getGroupInfoValue(billGroupBillInfoValues,"groupoccupiedqty");
        
        Long groupGroupNo=getGroupInfoValue(billGroupBillInfoValues,"groupgroupno");
        
        Boolean ischargeoffed=getGroupInfoValue(billGroupBillInfoValues,"ischargeoffed");
        
        // grouptype '0' marks a source and any other value a target. Sources are registered with
        // charge-off false whatever the member's own flag says.
        if(grouptype.equals("0")) {
            groupRecord.addSrcEntryId(groupentryid,(BigDecimal)getGroupInfoValue(billGroupBillInfoValues,"groupweight"),groupOccupiedQty,groupGroupNo,Boolean.FALSE,((String)getGroupInfoValue(billGroupBillInfoValues,"groupbizentityobject")));
            
            localRow.setSrcBill(true);
            // The initial calculated flag is set only while it is null, so the first role
            // registered for an entry decides it. A source starts calculated when its queue type
            // is '0' or its cost is determined.
            if(localRow.isGroupCostCalculated()==null && !localRow.isDestBill()) {
                localRow.setGroupCostCalculated(localRow.getQueuetype().equals("0") || localRow.isCostDetermined());
            }
            
            // A source entry may feed several groups, so its records are kept as a list.
            List<BillGroupRecord> recordList=getSrcRowRecordMap().get(groupentryid);
            if(recordList==null) {
                recordList=new ArrayList<>(8);
                getSrcRowRecordMap().put(groupentryid, recordList);
            }
            
            recordList.add(groupRecord);
        }else {
            groupRecord.addDestEntryId(groupentryid,(BigDecimal)getGroupInfoValue(billGroupBillInfoValues,"groupweight"),groupOccupiedQty,groupGroupNo,ischargeoffed,((String)getGroupInfoValue(billGroupBillInfoValues,"groupbizentityobject")));
            localRow.setDestBill(true);
            
            // A target starts uncalculated unless an earlier source registration already set the
            // flag.
            if(localRow.isGroupCostCalculated()==null) {
                localRow.setGroupCostCalculated(false);
            }
            
            // Only one record is kept per target entry; if an entry is a target in several groups,
            // the last registered group wins and is the one getGroupedLocalRow costs.
            getDestRowRecordMap().put(groupentryid, groupRecord);
        }
    }
    
	/**
	 * Reads a member's value by field key: the key resolves to a Field, whose alias gives the list
	 * position. JSON-deserialised numbers are then coerced: Integer to Long for long fields, Long
	 * to Integer via intValue for integer fields, Integer or Long to BigDecimal, and Long epoch
	 * milliseconds to Date for date and timestamp fields. Other values pass through as they are,
	 * so a type mismatch shows up as a ClassCastException where the caller assigns the result.
	 */
	private <T> T getGroupInfoValue(List<Object> billGroupBillInfoValuesList, String fieldKey) {
		RowMeta groupInfoRowMeta = this.commonInfo.getGroupInfoRowMeta();
		Field field = groupInfoRowMeta.getField(fieldKey);
		int fieldIndex = groupInfoRowMeta.getFieldIndex(field.getAlias());
		Object groupInfoValue = billGroupBillInfoValuesList.get(fieldIndex);
		DataType fieldType = field.getDataType();
		T value;
		if ((fieldType instanceof LongType)
				&& ((groupInfoValue instanceof Integer))) {
			value = (T) Long.valueOf(((Integer) groupInfoValue).intValue());
		} else if (((fieldType instanceof IntegerType))
				&& ((groupInfoValue instanceof Long))) {
			value = (T) Integer.valueOf(((Long) groupInfoValue).intValue());
		} else if (((fieldType instanceof BigDecimalType))
				&& ((groupInfoValue instanceof Integer))) {
			value = (T) new BigDecimal(((Integer) groupInfoValue).intValue());
		} else if (((fieldType instanceof BigDecimalType))
				&& ((groupInfoValue instanceof Long))) {
			value = (T) new BigDecimal(((Long) groupInfoValue).longValue());
		} else if ((((fieldType instanceof DateType)) || ((fieldType instanceof TimestampType)))
				&& ((groupInfoValue instanceof Long))) {
			value = (T) new Date(((Long) groupInfoValue).longValue());
		} else {
			value = (T) groupInfoValue;
		}
		return value;
	}
    
    /**
     * Builds a LocalRow from one member's values. Quantity and every cost are multiplied by the
     * member's sign number, so a sign number of -1 turns quantity 5 and material cost 50 into -5
     * and -50, and the row sign follows the signed quantity.
     */
    private LocalRow createGroupedLocalRow(List<Object> billGroupBillInfoValuesList,String groupsrcbillnostr,boolean enablejoincalute) {
        Long costaccount=getGroupInfoValue(billGroupBillInfoValuesList,"groupcostaccount");
        
        Boolean calbycostelement=paramCache.isCalByElement(costaccount);
        
        LocalRow localRow=new LocalRow(calbycostelement,elementMap);
        
        localRow.setHeadid(getGroupInfoValue(billGroupBillInfoValuesList,"groupbillheadid"));
        
        localRow.setEntyrId(getGroupInfoValue(billGroupBillInfoValuesList,"groupentryid"));
        
        localRow.setCostaccountid(getGroupInfoValue(billGroupBillInfoValuesList,"groupcostaccount"));
        
        localRow.setPeriodid(getGroupInfoValue(billGroupBillInfoValuesList,"groupperiodid"));
        
        Integer groupSignNum=getGroupInfoValue(billGroupBillInfoValuesList,"groupsignnum");
        
        BigDecimal signnum=BigDecimal.valueOf(groupSignNum);
        
        localRow.setSignnum(signnum);
        
        BigDecimal groupBaseQty=getGroupInfoValue(billGroupBillInfoValuesList,"groupbaseqty");

        localRow.setBaseqty(groupBaseQty.multiply(signnum));
        
        localRow.setSign(BigDecimal.valueOf(localRow.getBaseqty().signum()));
        
        localRow.setLocalcurrencyid(getGroupInfoValue(billGroupBillInfoValuesList,"grouplocalcurrency"));
                
        // Price precision is fixed at 10 decimals, while amount precision comes from the member.
        localRow.setPriceprecision(10);
        
        localRow.setAmtprecision(getGroupInfoValue(billGroupBillInfoValuesList,"groupamtprecision"));
        
        localRow.setExratetable(getGroupInfoValue(billGroupBillInfoValuesList,"groupexratetable"));
        
        localRow.setRowtype("1");
        
        // Letter modes are mapped to the digits exchangeAmt tests: 'A' to '1', which multiplies by
        // the rate, and 'B' to '2', which divides; any other value is kept unchanged.
        String convertmode=getGroupInfoValue(billGroupBillInfoValuesList,"groupconvertmode");
        if("A".equals(convertmode)) {
            convertmode="1";
        }else if("B".equals(convertmode)) {
            convertmode="2";
        }
        
        localRow.setConvertMode(convertmode);
        
        BigDecimal groupMaterialCost=getGroupInfoValue(billGroupBillInfoValuesList,"groupmaterialcost");
        localRow.setMaterialcost(groupMaterialCost.multiply(signnum));
        
        BigDecimal groupProcessCost=getGroupInfoValue(billGroupBillInfoValuesList,"groupprocesscost");
        localRow.setProcesscost(groupProcessCost.multiply(signnum));
        
        BigDecimal groupFee=getGroupInfoValue(billGroupBillInfoValuesList,"groupfee");
        localRow.setFee(groupFee.multiply(signnum));
        
        BigDecimal groupManufActureCost=getGroupInfoValue(billGroupBillInfoValuesList,"groupmanufacturecost");
        localRow.setManufacturecost(groupManufActureCost.multiply(signnum));
        
        BigDecimal groupResource=getGroupInfoValue(billGroupBillInfoValuesList,"groupresource");
        localRow.setResource(groupResource.multiply(signnum));
       
        // Each element cost comes from a field named 'group' followed by the element id; element
        // 3, for example, is read from 'group3'.
        for(Long costField:elementMap.keySet()) {
            BigDecimal groupCostValue=getGroupInfoValue(billGroupBillInfoValuesList,"group"+costField);
            localRow.setCost(costField,groupCostValue.multiply(signnum));
        }
        // Actual cost is refreshed only after all columns and elements are set, so it reflects the
        // signed values.
        localRow.refreshActualCost();
        boolean isCalculated=getGroupInfoValue(billGroupBillInfoValuesList,"groupiscalculated");
        boolean isVoucher=getGroupInfoValue(billGroupBillInfoValuesList,"groupisvoucher");
        boolean isrework=getGroupInfoValue(billGroupBillInfoValuesList,"groupisrework");
        
        String accountType=getGroupInfoValue(billGroupBillInfoValuesList,"groupaccounttype");
        Integer runningMode=runningModeMap.get(accountType);
       
        localRow.setVoucher(isVoucher);
        if(runningMode==null || runningMode==0) {
        	//未配置运行方式或运行方式为0时视为成本已确定
        	localRow.setCostDetermined(true);
        }else {
        	// With a configured non-zero mode, cost counts as determined when a voucher exists,
        	// when the entry is calculated and the mode is 2, or when the entry is rework and
        	// rework is enabled. For example, mode 1 with calculated true and no voucher stays
        	// undetermined.
        	localRow.setCostDetermined(isVoucher || (isCalculated && 2==runningMode) || (isrework && this.enableRework));
        }
        localRow.setIsrework(isrework);
        // For moving-average-in-time and FIFO accounts, a row whose period lies after the
        // account's current period is pulled back to it: row period 12 with current 10 gives 10. A
        // missing current period leaves the row period as read.
        Long periodId=paramCache.getCurrentPeriod(localRow.getCostaccountid());
        if((accountType.equals(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) || accountType.equals(AccountTypeEnum.FIFO.getValue())) && periodId!=null && periodId<localRow.getPeriodid()) {
            localRow.setPeriodid(periodId);
        }
        localRow.setQueuetype(getGroupInfoValue(billGroupBillInfoValuesList,"groupqueuetype"));
        
        localRow.setInitBill(getGroupInfoValue(billGroupBillInfoValuesList,"groupisinitbill"));
        localRow.setBizEntityObject(getGroupInfoValue(billGroupBillInfoValuesList,"groupbizentityobject"));
        localRow.setSubbillInvoiceverify(getGroupInfoValue(billGroupBillInfoValuesList,"groupissubbillinvoiceverify"));
        localRow.setInvTxZeroCost(getGroupInfoValue(billGroupBillInfoValuesList,"groupinvzerocost"));
        
        localRow.setSrcbillno(groupsrcbillnostr);
        
        //组内业务对象取公共的成本价格来源
        localRow.setCostpricesource(getGroupInfoValue(billGroupBillInfoValuesList,"groupcostpricesource"));
        localRow.setEnableJoinCalute(enablejoincalute);
        
        localRow.setDesignatedcost(getGroupInfoValue(billGroupBillInfoValuesList,"groupdesignatedcost"));
        
        localRow.setAuditTime(getGroupInfoValue(billGroupBillInfoValuesList,"groupauditdate"));
        
        RowMeta groupInfoRowMeta=commonInfo.getGroupInfoRowMeta();
        
        //判断分组信息中是否含有加价字段
        int addPriceFieldIndex=groupInfoRowMeta.getFieldIndex("groupaddpricefield",false);
        // getGroupInfoValue looks fields up unconditionally, so this optional column is first
        // probed with the index lookup, which yields -1 when it is absent.
        if(addPriceFieldIndex>-1) {
            localRow.setAddPricePercent(getGroupInfoValue(billGroupBillInfoValuesList,"groupaddpricefield"));
        }
        
        localRow.setBillnumber(getGroupInfoValue(billGroupBillInfoValuesList,"groupsrcbillno"));
        
        // The calculation organisation set here is read again below to decide profit enablement,
        // so this call must come first.
        localRow.setCalOrgId(getGroupInfoValue(billGroupBillInfoValuesList,"groupcalorg"));
        
        localRow.setCalParamValueStr(getGroupInfoValue(billGroupBillInfoValuesList,"groupcalparamstr"));
        
        localRow.setInterSettlePrice(getGroupInfoValue(billGroupBillInfoValuesList,"groupintersettleprice"));
        
        localRow.setLocalSettleAmount(getGroupInfoValue(billGroupBillInfoValuesList,"grouplocalsettleamount"));
        //分摊时取核算组织是否启用分析利润
        localRow.setEnableProfit(commonInfo.getParamCache().isEnableProfit(localRow.getCalOrgId()));
        localRow.setMaterial(getGroupInfoValue(billGroupBillInfoValuesList,"groupmaterial"));
        return  localRow;
    }
    
    /***
     * 对分组成本进行回填
     * @param id
     * @param calbycostelement
     * @return
     */
    public LocalRow getGroupedLocalRow(Long id, boolean calbycostelement) {
        // Returns null for unknown entries. A target whose group cost is pending is costed on
        // demand. The row is returned even if calculateGroupCost stopped early; its calculated
        // flag then stays false.
        LocalRow row = rowMap.get(id);
        if (null == row)
            return null;
        //分组成本未计算
        if (row.isDestBill() && !row.isGroupCostCalculated()) {
            BillGroupRecord groupRecord = getDestRowRecordMap().get(id);
            // Without a group record or any source bill there is nothing to draw from, so null
            // tells the caller that no grouped cost is available.
            if (null == groupRecord || !groupRecord.hasSrcBills()) {
                return null;
            }
            calculateGroupCost(groupRecord, calbycostelement);
        }
        return row;
    }

    /***
     * 按比例成本计算
     * @param groupRecord
     * @param calbycostelement
     */
    private void calculateGroupCost(BillGroupRecord groupRecord, boolean calbycostelement) {
        // Costs a whole group. It checks that every source is calculated and records each source's
        // remaining quantity and cost. It then either applies the actual-price path or allocates
        // child group by child group and copies the results onto every target. srcLastQty and
        // srcLastCost are shared by all child groups, so a source split across them is consumed
        // exactly once.
        Set<Long> srcIdSet = groupRecord.getSrcEntryIds();
        Set<Long> destIdSet = groupRecord.getDestEntryIds();
        Map<Long, BigDecimal> srcLastQty = new HashMap<>(srcIdSet.size());
        
        // Remaining cost per source, keyed source entry id plus '_' plus element id or column
        // name, for example '101_3' or '101_materialcost'.
        Map<String,BigDecimal> srcLastCost=new HashMap<>(srcIdSet.size());
        boolean matWfGroup = isMatWfGroup(destIdSet, groupRecord);
        Long defMatEleId4MatWf = commonInfo.getDefMatEleId4MatWf();
        for(Long srcId: srcIdSet) {
            LocalRow srcRow= rowMap.get(srcId);
            // A null current period counts as 0. A source in an earlier period than its account's
            // current one, or an initial bill, is taken as final and marked calculated.
            Long periodId = paramCache.getCurrentPeriod(srcRow.getCostaccountid());
            periodId = periodId == null ? 0 : periodId;
            // 源单期间已经小于当前期间或初始化单据，视为已经计算
            if (srcRow.getPeriodid() < periodId || srcRow.isInitBill()) {
                srcRow.setGroupCostCalculated(true);
            }
            // One uncalculated source stops the whole group: nothing is allocated and targets keep
            // their uncalculated flag, so a later getGroupedLocalRow call tries again.
            if (!srcRow.isGroupCostCalculated()) {
                return;
            }
            srcLastQty.put(srcId, srcRow.getBaseqty());
            if (calbycostelement) {
                for (Long costSubElementId : groupRecord.getCostFields()) {
                   
                	// Material-workflow groups fold all element costs of a source onto the default
                	// material element. A source with element 1 = 10, element 2 = 5 and default
                	// element 1 ends with key '_1' = 15 and '_2' = 0. Each key is seeded with zero
                	// so the later subtraction finds a value.
                	if (matWfGroup) {
                        srcLastCost.computeIfAbsent(srcId + "_" + costSubElementId, k -> BigDecimal.ZERO);
                        if(destIdSet.size()>0) {
                            Long destId=destIdSet.iterator().next();
                            LocalRow destRow=rowMap.get(destId);
                            if(destRow!=null) {
                                Long calOrgId=destRow.getCalOrgId();
                                Long material = destRow.getMaterial();
                                Set<Long> materialIds = new HashSet<>(16);
                                materialIds.add(material);
                                // The default element id is re-resolved from the first target's
                                // calculation org and material and replaces the commonInfo value.
                                // The replaced id is the one passed on to child-group allocation
                                // and to refreshDestCostFromGroupCost.
                                defMatEleId4MatWf =CostElementHelper.getImospDefMatEleId4MatWf(calOrgId, materialIds);
                            }
                            
                            String matEleKey = srcId + "_" + defMatEleId4MatWf;
                            BigDecimal oldCost = srcLastCost.get(matEleKey);
                            oldCost = null == oldCost ? BigDecimal.ZERO : oldCost;
                            srcLastCost.put(matEleKey , srcRow.getCost(costSubElementId).add(oldCost));
                        }
                    } else {
                    	srcLastCost.put(srcId+"_"+costSubElementId, srcRow.getCost(costSubElementId));
                    }
                }
            } else {
                // Cost-column mode stores each listed column of the source under its own key.
                for (String costColumn : groupRecord.getCostColumn()) {
                	srcLastCost.put(srcId+"_"+costColumn, srcRow.getCost(costColumn));
                }
            }
        }
        Collection<Map<Long, BillGroupRecord.ChildGroupInfo>> childGroups = groupRecord.getChildGroupInfo();


        // Entity-object set handed to the actual-price helper, read from the parameter cache as an
        // untyped set.
        Set<Object> omInSet = (Set<Object>) paramCache.getParamValue("ominBizEntityObjectSet");
        //如果有启用表单调实际价格，按照实际价格的逻辑算成本
        boolean isActPrice = CalXProfitAddPriceHelper.isActPrice(rowMap,destIdSet);
        // When targets price by actual price, the helper sets target costs from the source unit
        // actual cost. If the helper reports an in-bill target, those costs are copied onto every
        // target and normal allocation is skipped. Otherwise allocation continues below.
        if (isActPrice) {
            BigDecimal srcUnitActualCost = CalXProfitAddPriceHelper.getSrcUnitActualCost(rowMap, groupRecord, childGroups);
            boolean hasInTgtBill = CalXProfitAddPriceHelper.getHasInTgtBill(destIdSet, rowMap);
            for(Long destId : destIdSet) {
                LocalRow tgtRow= rowMap.get(destId);
                //启用表单调价的处理
                CalXProfitAddPriceHelper.calTgtCostInnerPrice(commonInfo,groupRecord, calbycostelement, omInSet, srcUnitActualCost, tgtRow, hasInTgtBill);
                if (hasInTgtBill) {
                    refreshDestCostFromGroupCost(destId,matWfGroup,defMatEleId4MatWf);
                }
            }
            if(hasInTgtBill) {
                return;
            }
        }


        Set<Long> srcEntryIds = groupRecord.getSrcEntryIds();
        List<Map<Long, BillGroupRecord.ChildGroupInfo>> sortedChildGroups = new ArrayList<>(childGroups);
        // Child groups are ordered ascending by their largest non-source entry id, and a child
        // group holding only sources sorts last. For example, targets {7, 9} rank 9 and {4} ranks
        // 4, so {4} is allocated first. Because remaining source amounts are shared, this order
        // decides which child group receives a source's residue.
        sortedChildGroups.sort(Comparator.comparing(
                childGroup -> childGroup.keySet().stream()
                        .filter(entryId -> !srcEntryIds.contains(entryId))
                        .max(Long::compareTo)
                        .orElse(Long.MAX_VALUE)
        ));
        for(Map<Long, BillGroupRecord.ChildGroupInfo> childGroup: sortedChildGroups) {
            calculateChildGroup(groupRecord,calbycostelement,srcLastQty,srcLastCost,childGroup,defMatEleId4MatWf);
        }


        // Every target of the group is refreshed and marked calculated, including targets that no
        // child group allocated to.
        for(Long destId: destIdSet) {
            refreshDestCostFromGroupCost(destId,matWfGroup,defMatEleId4MatWf);
        }
        
        // Add-price extension plugins run last, on costs already copied onto the targets.
        doCalGroupCostAddPriceEx(destIdSet, calbycostelement);
    }

    /**
     * 目标单为委外入库类单据且组号不为零时，视为按物料分组
     */
    private boolean isMatWfGroup(Set<Long> destIdSet, BillGroupRecord groupRecord) {
        // Only the first target in set order and the first child-group key are inspected. The
        // group is material-based when that target's entity is one of the two listed identifiers
        // and that key is a non-null, non-zero group number. A group with no targets or no child
        // groups is never material-based.
        String destEntity = "";
        if (destIdSet.size() > 0) {
            Long destId = destIdSet.iterator().next();
            LocalRow destRow = rowMap.get(destId);
            destEntity = destRow == null ? "" : destRow.getBizEntityObject();
        }
        boolean isMatWFGroup = "im_mdc_ominbill".equals(destEntity) || "im_ospurinbill".equals(destEntity);
        boolean isGroupNoNotZero = false;
        if (groupRecord.getChildGroupMap().size() > 0) {
            Long groupNo = (Long) groupRecord.getChildGroupMap().keySet().iterator().next();
            isGroupNoNotZero = groupNo != null && !groupNo.equals(0L);
        }
        isMatWFGroup = isMatWFGroup && isGroupNoNotZero;
        return isMatWFGroup;
    }

    /**
     * Copies a target's accumulated group costs into its actual cost fields unless its cost is
     * already determined or it is priced. In every case the row ends marked calculated, so it will
     * not be costed again.
     */
    private void refreshDestCostFromGroupCost(Long destId,boolean matWfGroup,Long defMatEleId4MatWf) {
        LocalRow destRow= rowMap.get(destId);
        boolean isVoucher = destRow.isCostDetermined();
        boolean isPriced = destRow.isPriced();
        Set<Object> purSet = (Set<Object>) paramCache.getParamValue("purBizEntityObjectSet");
        Set<Object> ominSet = (Set<Object>) paramCache.getParamValue("ominBizEntityObjectSet");
        //根据成本要素/成本项目 给实际成本读取对应成本项
        if(!isVoucher && !isPriced) {
            for (Map.Entry<Object, BigDecimal> groupCostEntry : destRow.getGroupCostAmtMap().entrySet()) {
                if(destRow.isCalbycostelement()) {
                    Long subElementId=(Long) groupCostEntry.getKey();
                    // Under sub-bill invoice verification, purchase-type targets keep their own
                    // element of type '001' and outsourced-in targets keep type '005'; the group
                    // does not overwrite those elements.
                    if((purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "001".equals(elementMap.get(subElementId).getType()))
                            || (ominSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "005".equals(elementMap.get(subElementId).getType()))) {
                        continue;
                    }
                    // In material-workflow groups only the default material element is written,
                    // matching how the pool was folded onto it.
                    boolean isDefaultSubEle=defMatEleId4MatWf.equals(subElementId);
                    boolean calByEleAndMatNotDefSubEle =matWfGroup &&! isDefaultSubEle;
                    if(calByEleAndMatNotDefSubEle) {
                        continue;
                    }
                    destRow.setCost(subElementId,groupCostEntry.getValue());
                }else {
                    String entryField=(String) groupCostEntry.getKey();
                    // Column mode applies the same exclusions by name: materialcost for purchase
                    // targets and processcost for outsourced-in targets.
                    if((purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "materialcost".equals(entryField))
                            || (ominSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify() && "processcost".equals(entryField))) {
                        continue;
                    }
                    destRow.setCost(entryField, groupCostEntry.getValue());
                }
            }
            destRow.refreshActualCost();
        }
        destRow.setGroupCostCalculated(true);
    }

    /**
     * Allocates one child group. It validates designated target costs, pools the sources' occupied
     * share of cost and removes fixed targets from the pool. It then converts currency and spreads
     * the pool over the open targets by unit cost or by weight. Mixed-sign targets go to
     * calculateDestCostBySrcPrice instead.
     */
    private void calculateChildGroup( BillGroupRecord groupRecord,boolean calbycostelement,Map<Long,BigDecimal> srcLastQty,Map<String, BigDecimal> srcLastCost,Map<Long, BillGroupRecord.ChildGroupInfo> childGroup,Long defMatEleId4MatWf
            ) {
        Map<Object,BigDecimal> srcTotalCost=new HashMap<>();
        BigDecimal totalSrcQty=BigDecimal.ZERO;
        Map<LocalRow,BillGroupRecord.ChildGroupInfo> destChildInfo=new HashMap<>();
        BigDecimal totalDestWeight=BigDecimal.ZERO;
        Long destCurrencyId=null;
        Long srcCurrencyId=null;
        Integer destAmtPrecision=null;
        Long destExratetable=null;
        String convertMode=null;
        Set<Long> thisGroupSrcIds=groupRecord.getSrcEntryIds();
        int srcQtySignum=0;
        Map<Long,BigDecimal> destQtyMap=new HashMap<>(16);

        boolean isDestSameSignum=true;
        int destSignum=0;
        //处理指定金额
        Set<Long> destBillDocumentEntryIds = new HashSet<>(16);
        Set<Long> destBillAllEntryIds = new HashSet<>(16);
        BigDecimal destDocumentTotalCost = BigDecimal.ZERO;
        BigDecimal srcAllTotalCost = BigDecimal.ZERO;
        StringBuilder errorSb = new StringBuilder();
        // First pass: totals source actual cost, collects targets with a designated cost, and
        // checks that all target quantities share one sign. The first such target's bill number
        // feeds the error text. The scan stops at the first sign change, so later members are not
        // checked.
        for(Map.Entry<Long,BillGroupRecord.ChildGroupInfo> entry: childGroup.entrySet()) {
            Long childEntryId=entry.getValue().getEntryId();
            LocalRow row= rowMap.get(childEntryId);
            BigDecimal actualCost = row.getActualCost();
            if(thisGroupSrcIds.contains(row.getEntryId())) {
                //源单处理
                if(actualCost!=null){
                    srcAllTotalCost = srcAllTotalCost.add(actualCost);
                }
            }else{
                //目标单处理
                destBillAllEntryIds.add(childEntryId);
                boolean coverdesigoutcost=commonInfo.isCoverdesigoutcost();
                if (CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(row, coverdesigoutcost)){
                    if(errorSb.length() == 0){
                        errorSb.append(row.getBillnumber());
                    }
                    destBillDocumentEntryIds.add(childEntryId);
                    if(actualCost!=null){
                        destDocumentTotalCost = destDocumentTotalCost.add(actualCost);
                    }
                }
                int curTgtSigNum=row.getBaseqty().signum();

                if (destSignum!=0 && destSignum!=curTgtSigNum) {
                    isDestSameSignum=false;
                    break;
                }

                destSignum = curTgtSigNum;
            }
        }
        //目标单全部指定了成本
        if(!destBillDocumentEntryIds.isEmpty()&& destBillAllEntryIds.size() == destBillDocumentEntryIds.size()){

            // Every target having a designated cost leaves no target to take the group's cost, so
            // the calculation aborts with a business exception.
            String errorStr = "";
            if(errorSb.length()>0){
                errorStr =  errorSb.toString();
            }
            String msg = String.format(ResManager.loadKDString("所有的目标单（单号：%1$s）不允许都指定成本，请重新设置目标单的成本。","GroupRelationCostCalculator_1","fi-calx-algox",new Object[] {}),errorStr);
            throw new KDBizException(msg);
        }
        //校验目标单指定的总金额不能大于源单总金额
        //abs绝对值 存在负数的情况
        if(!destBillDocumentEntryIds.isEmpty() && srcAllTotalCost != null && srcAllTotalCost.compareTo(BigDecimal.ZERO) != 0 && destDocumentTotalCost.abs().compareTo(srcAllTotalCost.abs())>0){
            // Compared on absolute values because amounts may be negative: designated targets
            // totaling -120 against sources of 100 fail, since 120 > 100. A zero source total
            // skips the check.
            String errorStr = "";
            if(errorSb.length()>0){
                errorStr =  errorSb.toString();
            }
            String msg = String.format(ResManager.loadKDString("目标单（单号：%1$s）指定总成本大于源单的总成本，请重新指定目标单的成本。","GroupRelationCostCalculator_2","fi-calx-algox",new Object[] {}),errorStr);
            throw new KDBizException(msg);
        }

        if(!isDestSameSignum) {
            //如果正负混合的组计算总成本的时候，目标单的成本需要按照第一笔源单的数量的单价结转
            calculateDestCostBySrcPrice(groupRecord,calbycostelement,srcLastQty,srcLastCost,childGroup);
            return;
        }
        // The material-workflow flag is recomputed here for the group rather than passed in.
        boolean matWfGroup = isMatWfGroup(groupRecord.getDestEntryIds(), groupRecord);
        for(Map.Entry<Long,BillGroupRecord.ChildGroupInfo> entry: childGroup.entrySet()) {
            Long childEntryId=entry.getValue().getEntryId();
            LocalRow row= rowMap.get(childEntryId);
            Boolean ischargeoffed=entry.getValue().ischargeoffed();
            if(thisGroupSrcIds.contains(row.getEntryId())) {
                // The sign of the first source occupied quantity later drives sign handling in
                // divideByQty.
                if(srcQtySignum==0) {
                    srcQtySignum=entry.getValue().getOccupiedqty().signum();
                }
                BigDecimal occupiedQty=entry.getValue().getOccupiedqty();
                BigDecimal lastQty=srcLastQty.get(childEntryId);
                srcCurrencyId=row.getLocalcurrencyid();
                if (calbycostelement) {
                    for(Long costField:groupRecord.getCostFields()) {
                        String srcLastKey=childEntryId+"_"+costField;
                        Long srcTotalKey=costField;
                        // In material-workflow groups every element draws from the folded
                        // default-element key and adds into the default element's pool entry,
                        // while non-default pool entries are pinned to zero.
                        if (matWfGroup) {
                            srcLastKey=childEntryId+"_"+defMatEleId4MatWf;
                            srcTotalKey=defMatEleId4MatWf;
                            if(!costField.equals(defMatEleId4MatWf)) {
                                srcTotalCost.put(costField, BigDecimal.ZERO);
                            }
                        }
                        BigDecimal cost= srcTotalCost.get(srcTotalKey);

                        BigDecimal thisCost=null;
                        //实现差额分配，每次成员的成本结转完后，将剩余成本存在srcLastCost中，如果最后一次成本需要减去
                        if(occupiedQty.compareTo(lastQty)==0) {
                            // The member consuming the last of a source's quantity takes all
                            // remaining cost instead of a rounded share, so rounding residue ends
                            // there. Example: source quantity 3 and cost 10, with 1 occupied per
                            // child group at precision 2, gives 3.33, 3.33, then 10 - 6.66 = 3.34.
                            thisCost=srcLastCost.get(srcLastKey);
                        }else {
                            thisCost=row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                        }
                        // The source's remaining cost drops by what was drawn, keeping its total
                        // consistent across child groups.
                        srcLastCost.put(srcLastKey,srcLastCost.get(srcLastKey).subtract(thisCost));

                        if(cost!=null) {
                            cost=cost.add(thisCost);
                        }else {
                            cost=thisCost;
                        }
                        srcTotalCost.put(srcTotalKey,cost);
                    }
                }else {
                    for(String costField:groupRecord.getCostColumn()) {
                        String key=childEntryId+"_"+costField;
                        BigDecimal thisCost=null;
                        BigDecimal cost=srcTotalCost.get(costField);

                        if(occupiedQty.compareTo(lastQty)==0) {
                            thisCost=srcLastCost.get(key);
                        }else {
                            thisCost=row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                        }
                        srcLastCost.put(key,srcLastCost.get(key).subtract(thisCost));
                        if(cost!=null) {
                            cost=cost.add(thisCost);
                        }else {
                            cost=thisCost;
                        }
                        srcTotalCost.put(costField,cost);
                    }
                }
                // Remaining quantity falls by the occupied amount, so a later member whose
                // occupied quantity equals what is left takes the residue.
                srcLastQty.put(childEntryId, lastQty.subtract(occupiedQty));
                totalSrcQty=totalSrcQty.add(occupiedQty);
            }else {
                // Every target's quantity is recorded, including fixed or charged-off ones, so
                // divideByQty's target quantity sign counts them all.
                destQtyMap.put(childEntryId, row.getBaseqty());
                
                // Currency, precision, rate table and convert mode come from the last target
                // visited.
                Long periodId=paramCache.getCurrentPeriod(row.getCostaccountid());
                periodId = periodId == null ? 0 : periodId;
                destCurrencyId=row.getLocalcurrencyid();
                destAmtPrecision=row.getAmtprecision();
                destExratetable=row.getExratetable();
                convertMode=row.getConvertMode();

                boolean coverdesigoutcost=commonInfo.isCoverdesigoutcost();

                // Open targets are those in the account's current period or later without a
                // designated cost. They receive allocation, and their weight counts toward the
                // total unless they are charged off; charged-off open targets still receive a
                // share.
                if(row.getPeriodid().compareTo(periodId)>=0 && !CostPriceSourceTypeHelper.checkDisassemAdjustCostprice(row, coverdesigoutcost)) {
                    if(row.getPeriodid().compareTo(periodId)>=0){
                        destChildInfo.put(row,entry.getValue());
                        // 权重重算,非冲销才能加权重
                        if(! ischargeoffed) {
                            totalDestWeight=totalDestWeight.add(entry.getValue().getWeight());
                        }
                    }
                    continue;
                }
                
                // Remaining targets are in an earlier period or have a designated cost.
                // Charged-off ones are ignored, and the rest have their already-fixed cost removed
                // from the pool.
                if(ischargeoffed){
                	continue;
                }
                
                // If no source has been pooled yet, the pool starts as the negated target cost: a
                // fixed target costing 30 with positive quantity leaves -30, and a later source's
                // 100 raises it to 70.
                if (srcTotalCost.entrySet().isEmpty()) {
                	if (calbycostelement) {
                        for (Long costField : groupRecord.getCostFields()) {
                            Long srcTotalKey = costField;
                            if (matWfGroup) {
                                srcTotalKey = defMatEleId4MatWf;
                                if (!costField.equals(defMatEleId4MatWf)) {
                                    srcTotalCost.put(costField, BigDecimal.ZERO);
                                }
                            }
                            BigDecimal srcTotalCostOld = srcTotalCost.get(srcTotalKey);
                            srcTotalCostOld = srcTotalCostOld == null ? BigDecimal.ZERO : srcTotalCostOld;
                            srcTotalCost.put(srcTotalKey, srcTotalCostOld.subtract(row.getCost(costField).multiply(row.getSign())));
                        }
                    } else {
                        for (String costField : groupRecord.getCostColumn()) {
                            srcTotalCost.put(costField, BigDecimal.ZERO.subtract(row.getCost(costField).multiply(row.getSign())));
                        }
                    }
                } else {
                    // Otherwise each pooled field is reduced by the fixed target's signed cost, so
                    // pool 100 less 30 gives 70.
                    for (Map.Entry<Object, BigDecimal> entry2 : srcTotalCost.entrySet()) {
                        Object costField = entry2.getKey();
                        if (calbycostelement) {
                            Long srcTotalKey = (Long) costField;
                            if (matWfGroup) {
                                srcTotalKey = defMatEleId4MatWf;
                                if (!costField.equals(defMatEleId4MatWf)) {
                                	srcTotalCost.put(costField, BigDecimal.ZERO);
                                }
                            }
                            BigDecimal poolCost = srcTotalCost.get(srcTotalKey);
                            poolCost = poolCost == null ? BigDecimal.ZERO : poolCost;
                            srcTotalCost.put(srcTotalKey, poolCost.subtract(row.getCost((Long) costField).multiply(row.getSign())));
                        } else {
                            srcTotalCost.put(costField, entry2.getValue().subtract(row.getCost((String) costField).multiply(row.getSign())));
                        }
                    }
                }
                
                // The fixed target's quantity also leaves the source quantity: 10 - 3 = 7, so open
                // targets still see unit cost 70 / 7 = 10.
                totalSrcQty = totalSrcQty.subtract(row.getBaseqty().abs());
            }
        }
        
        // Nothing is allocated when no open target exists or when no source belongs to this child
        // group.
        if(destChildInfo.isEmpty()) {
            return;
        }
        
        if(srcCurrencyId==null) {
            return;
        }
        
        // Pooled amounts are converted to the target currency before allocation; exchangeAmt
        // throws when no rate exists.
        if(!srcCurrencyId.equals(destCurrencyId)) {
            exchangeAmt(srcTotalCost,srcCurrencyId,destCurrencyId,destAmtPrecision,destExratetable,convertMode);
        }
        
        //未完工且源单数量不为零时按单位成本结转，否则按权重分配
        boolean b = !groupRecord.isCompleted()
                && totalSrcQty.compareTo(BigDecimal.ZERO) != 0;
        // Incomplete groups with non-zero source quantity allocate by unit cost. Completed groups,
        // or a zero source quantity, allocate by weight in audit order, with the last target
        // taking the remainder.
        if(b) {
            mutiplyByUnitCost(srcTotalCost, destChildInfo, totalSrcQty, calbycostelement);
        }else {
            LinkedHashMap<LocalRow, BillGroupRecord.ChildGroupInfo> sortDestChildInfo = sortDestChildInfo(destChildInfo);
            divideByQty(srcTotalCost, sortDestChildInfo, totalDestWeight, groupRecord, calbycostelement,destQtyMap,srcQtySignum,defMatEleId4MatWf);
        }
    }

    /**
     * Orders targets by audit time, then entry id, in a LinkedHashMap, so divideByQty treats the
     * latest-audited target as the last member that absorbs the remainder.
     */
    private LinkedHashMap<LocalRow, BillGroupRecord.ChildGroupInfo> sortDestChildInfo(Map<LocalRow, BillGroupRecord.ChildGroupInfo> destChildInfo) {
        List<LocalRow> allLocalRows = new ArrayList<>(4);
        allLocalRows.addAll(destChildInfo.keySet());
        allLocalRows.sort(Comparator.comparing(LocalRow::getAuditTime).thenComparing(LocalRow::getEntryId));
        LinkedHashMap<LocalRow, BillGroupRecord.ChildGroupInfo> sortMap = new LinkedHashMap<>(4);
        for (LocalRow localRow : allLocalRows) {
            sortMap.put(localRow, destChildInfo.get(localRow));
        }
        return sortMap;
    }

    /**
     * 根据源单数量匹配第一笔源单的数量的单价结转
     * @param groupRecord
     * @param calbycostelement
     * @param srcLastQty
     * @param srcLastCost
     * @param childGroup
     */
    private void calculateDestCostBySrcPrice( BillGroupRecord groupRecord,boolean calbycostelement,Map<Long,BigDecimal> srcLastQty,Map<String, BigDecimal> srcLastCost,Map<Long, BillGroupRecord.ChildGroupInfo> childGroup
    ) {
        // Handles mixed-sign child groups. Sources' occupied share is pooled as in
        // calculateChildGroup but without period, designated-cost or material-workflow handling,
        // and every target is passed to unit-cost allocation.
        Map<Object,BigDecimal> srcTotalCost=new HashMap<>();
        BigDecimal totalSrcQty=BigDecimal.ZERO;
        BigDecimal totalDestQty=BigDecimal.ZERO;
        Map<LocalRow,BillGroupRecord.ChildGroupInfo> destChildInfo=new HashMap<>();
        Long destCurrencyId=null;
        Long srcCurrencyId=null;
        Integer destAmtPrecision=null;
        Long destExratetable=null;
        String convertMode=null;
        Set<Long> thisGroupSrcIds=groupRecord.getSrcEntryIds();
        // 源单业务对象
        String srcFormid = null;
        // Pre-scan so the source entity is known before targets are met in the main loop; the last
        // source visited wins.
        for(Map.Entry<Long,BillGroupRecord.ChildGroupInfo> entry: childGroup.entrySet()) {
            Long childEntryId=entry.getValue().getEntryId();
            LocalRow row = rowMap.get(childEntryId);
            if(thisGroupSrcIds.contains(row.getEntryId())) {
                srcFormid = entry.getValue().getBizentityobject();
            }
        }
        // Step-transfer handling is on only when the group's setting id equals the fixed id that
        // queryBgsettingByBizBillEntryId filters on.
        boolean isStepTransGroupNo = groupRecord.getGroupSettingId() != null && groupRecord.getGroupSettingId() == 1668142027407135744L;
        for(Map.Entry<Long,BillGroupRecord.ChildGroupInfo> entry: childGroup.entrySet()) {
            Long childEntryId=entry.getValue().getEntryId();
            LocalRow row= rowMap.get(childEntryId);
            if(thisGroupSrcIds.contains(row.getEntryId())) {
                BigDecimal occupiedQty=entry.getValue().getOccupiedqty();
                BigDecimal lastQty=srcLastQty.get(childEntryId);
                srcCurrencyId=row.getLocalcurrencyid();
                srcFormid = entry.getValue().getBizentityobject();
                if(calbycostelement) {
                    for(Long costField:groupRecord.getCostFields()) {
                        BigDecimal cost= srcTotalCost.get(costField);
                        String key=childEntryId+"_"+costField;
                        BigDecimal thisCost=null;
                        if(occupiedQty.compareTo(lastQty)==0) {
                            thisCost=srcLastCost.get(key);
                        }else {
                            thisCost=row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                        }

                        srcLastCost.put(key,srcLastCost.get(key).subtract(thisCost));

                        if(cost!=null) {
                            cost=cost.add(thisCost);
                        }else {
                            cost=thisCost;
                        }
                        srcTotalCost.put(costField,cost);
                    }
                }else {
                    for(String costField:groupRecord.getCostColumn()) {
                        String key=childEntryId+"_"+costField;
                        BigDecimal thisCost=null;
                        BigDecimal cost=srcTotalCost.get(costField);
                        if(occupiedQty.compareTo(lastQty)==0) {
                            thisCost=srcLastCost.get(key);
                        }else {
                            thisCost=row.getCost(costField).multiply(occupiedQty).divide(row.getBaseqty(), row.getAmtprecision(), RoundingMode.HALF_UP);
                        }
                        srcLastCost.put(key,srcLastCost.get(key).subtract(thisCost));

                        if(cost!=null) {
                            cost=cost.add(thisCost);
                        }else {
                            cost=thisCost;
                        }
                        srcTotalCost.put(costField,cost);
                    }
                }
                srcLastQty.put(childEntryId, lastQty.subtract(occupiedQty));
                totalSrcQty=totalSrcQty.add(occupiedQty);
            }else {
                destCurrencyId=row.getLocalcurrencyid();
                destAmtPrecision=row.getAmtprecision();
                destExratetable=row.getExratetable();
                convertMode=row.getConvertMode();

                destChildInfo.put(row,entry.getValue());
                BigDecimal destBaseQty = row.getBaseqty();
                // 目标单与源单业务对象相同时数量取反
                if (srcFormid != null && srcFormid.equals(entry.getValue().getBizentityobject()) && isStepTransGroupNo) {
                    // Under that setting, a target of the same entity as the source counts with
                    // the opposite sign before summing, so -4 becomes 4.
                    destBaseQty = destBaseQty.negate();
                }
                totalDestQty=totalDestQty.add(destBaseQty);
            }
        }

        if(destChildInfo.isEmpty()) {
            return;
        }

        if(srcCurrencyId==null) {
            return;
        }

        if(!srcCurrencyId.equals(destCurrencyId)) {
            exchangeAmt(srcTotalCost,srcCurrencyId,destCurrencyId,destAmtPrecision,destExratetable,convertMode);
        }

        // Residue booking is requested only when the group is completed and target quantity covers
        // source quantity, for example targets 10 against sources 8.
        mutiplyByUnitCost(srcTotalCost, destChildInfo, totalSrcQty, calbycostelement,
                groupRecord.isCompleted() && totalDestQty.compareTo(totalSrcQty) >= 0, isStepTransGroupNo, srcFormid);
    }

    /**
     * Converts every pooled amount from source to target currency using the rate for the current
     * date.
     */
    protected void exchangeAmt(Map<Object,BigDecimal> srcTotalCost,Long srcCurrencyId,Long destCurrencyId,Integer destAmtPrecision,Long destExratetable,String convertMode) {
        BigDecimal exchangeRate= BaseDataServiceHelper.getExchangeRate(destExratetable,srcCurrencyId, destCurrencyId, convertMode,new Date());
        
        // When no rate is found, the rate table and both currencies are loaded only to name them
        // in the error. Mode '1' selects the direct-rate message and any other mode the indirect
        // one.
        if(exchangeRate==null) {
            DynamicObject exchangeRateObj=BusinessDataServiceHelper.loadSingleFromCache(destExratetable,"bd_exratetable","id,number,name");
            Map<Object,DynamicObject> currencyMap=BusinessDataServiceHelper.loadFromCache(new Object[] {srcCurrencyId,destCurrencyId}, "bd_currency");
            StringBuilder errorInfo=new StringBuilder();
            if(convertMode.equals("1")) {
                errorInfo.append(String.format(ResManager.loadKDString("汇率表“%1$s”中不存在由“%2$s”至“%3$s”的直接汇率。","GroupBillHolder_7","fi-calx-algox",new Object[] {}),exchangeRateObj.getString("name"),currencyMap.get(srcCurrencyId).getString("name"),currencyMap.get(destCurrencyId).getString("name")));
            }else {
                errorInfo.append(String.format(ResManager.loadKDString("汇率表“%1$s”中不存在由“%2$s”至“%3$s”的间接汇率。","GroupBillHolder_8","fi-calx-algox",new Object[] {}),exchangeRateObj.getString("name"),currencyMap.get(srcCurrencyId).getString("name"),currencyMap.get(destCurrencyId).getString("name")));
            }
            throw new KDBizException(errorInfo.toString());
        }
        
        // Mode '1' multiplies then rounds; any other mode divides at the target precision.
        // Example: 100 at rate 7 and precision 2 gives 700.00 in mode '1' and 14.29 in mode '2'.
        // Putting into existing keys while iterating only replaces values.
        for(Map.Entry<Object, BigDecimal> entry: srcTotalCost.entrySet()) {
            BigDecimal cost=entry.getValue();
            if("1".equals(convertMode)) {
                cost=cost.multiply(exchangeRate).setScale(destAmtPrecision, BigDecimal.ROUND_HALF_UP);
            }else {
                cost=cost.divide(exchangeRate, destAmtPrecision, BigDecimal.ROUND_HALF_UP);
            }
            
            srcTotalCost.put(entry.getKey(), cost);
        }
    }
    
    /**
     * Unit-cost allocation: each target adds pool × its quantity ÷ source quantity to its group
     * cost, so pool 70, source quantity 7 and target quantity 2 give 20. Amounts accumulate, so a
     * target in several child groups collects each share.
     */
    private void mutiplyByUnitCost(Map<Object,BigDecimal> srcTotalCost,Map<LocalRow,BillGroupRecord.ChildGroupInfo> destChildInfo,BigDecimal totalSrcQty,boolean calbycostelement) {
        for(Map.Entry<LocalRow,BillGroupRecord.ChildGroupInfo> destEntry: destChildInfo.entrySet()) {
            LocalRow destRow=destEntry.getKey();
            for(Map.Entry<Object, BigDecimal> entry: srcTotalCost.entrySet()) {
                Object costField=entry.getKey();
                BigDecimal groupCost=entry.getValue().multiply(destRow.getBaseqty()).divide(totalSrcQty, destRow.getAmtprecision(), RoundingMode.HALF_UP);
                BigDecimal currentGroupCost=destRow.getGroupCost(costField);
                currentGroupCost=(currentGroupCost==null)?BigDecimal.ZERO:currentGroupCost;
                destRow.setGroupCost(costField, currentGroupCost.add(groupCost));
            }
        }
    }

    /**
     * Unit-cost allocation for mixed-sign groups. Only targets at or after their account's current
     * period receive a share, and the one with the largest absolute quantity is remembered. On
     * completion, the pool minus all targets' cost is booked on that target.
     */
    private void mutiplyByUnitCost(Map<Object,BigDecimal> srcTotalCost,Map<LocalRow,BillGroupRecord.ChildGroupInfo> destChildInfo,
                                   BigDecimal totalSrcQty,boolean calbycostelement, boolean isCompleted, boolean isStepTransGroupNo, String srcFormid) {
        LocalRow maxQtyRow = null;
        BigDecimal destMaxQty = BigDecimal.ZERO;
        for(Map.Entry<LocalRow,BillGroupRecord.ChildGroupInfo> destEntry: destChildInfo.entrySet()) {
            LocalRow destRow=destEntry.getKey();

            Long periodId = paramCache.getCurrentPeriod(destRow.getCostaccountid());
            periodId = periodId == null ? 0 : periodId;
            if(destRow.getPeriodid().compareTo(periodId)>=0) {
                for(Map.Entry<Object, BigDecimal> entry: srcTotalCost.entrySet()) {
                    Object costField=entry.getKey();
                    BigDecimal groupCost=entry.getValue().multiply(destRow.getBaseqty()).divide(totalSrcQty, destRow.getAmtprecision(), RoundingMode.HALF_UP);
                    BigDecimal currentGroupCost=destRow.getGroupCost(costField);
                    currentGroupCost=(currentGroupCost==null)?BigDecimal.ZERO:currentGroupCost;
                    destRow.setGroupCost(costField, currentGroupCost.add(groupCost));
                }
                // A tie on absolute quantity goes to the later target in iteration order because
                // of <=.
                if(destMaxQty.compareTo(destRow.getBaseqty().abs()) <= 0){
                    destMaxQty = destRow.getBaseqty().abs();
                    maxQtyRow = destRow;
                }
            }
        }
        //完工时将分摊尾差计入数量最大的目标单
        if(isCompleted) {
            // The target total per field adds group costs for current-period targets and actual
            // element or column costs for earlier ones. Same-entity amounts are negated under the
            // step-transfer setting.
            Map<Object, BigDecimal> destTotalCost = new HashMap<>(srcTotalCost.size());
            for (Map.Entry<LocalRow, BillGroupRecord.ChildGroupInfo> destEntry : destChildInfo.entrySet()) {
                LocalRow destRow = destEntry.getKey();
                BillGroupRecord.ChildGroupInfo childGroupInfo = destEntry.getValue();
                String descObj = null;
                if (childGroupInfo != null) {
                    descObj = childGroupInfo.getBizentityobject();
                }
                Long periodId = paramCache.getCurrentPeriod(destRow.getCostaccountid());
                periodId = periodId == null ? 0 : periodId;
                if (destRow.getPeriodid().compareTo(periodId) >= 0) {

                    for (Map.Entry<Object, BigDecimal> entry : destRow.getGroupCostAmtMap().entrySet()) {
                        Object costField = entry.getKey();
                        BigDecimal descAmt = entry.getValue();
                        BigDecimal destCost = destTotalCost.get(costField);
                        if (srcFormid != null && srcFormid.equals(descObj) && isStepTransGroupNo && descAmt != null && descAmt.compareTo(BigDecimal.ZERO) != 0) {
                            // 目标单与源单业务对象相同时金额取反
                            descAmt = descAmt.negate();
                        }
                        destCost = (destCost == null) ? BigDecimal.ZERO : destCost;
                        destTotalCost.put(costField, destCost.add(descAmt));
                    }
                } else {
                    if (calbycostelement) {
                        Map<Long, BigDecimal> costMap = destRow.getElementCostMap();
                        for (Map.Entry<Long, BigDecimal> entry : costMap.entrySet()) {
                            Long costField = entry.getKey();
                            BigDecimal descAmt = entry.getValue();
                            BigDecimal destCost = destTotalCost.get(costField);
                            if (srcFormid != null && srcFormid.equals(descObj) && isStepTransGroupNo && descAmt != null && descAmt.compareTo(BigDecimal.ZERO) != 0) {
                                // 目标单与源单业务对象相同时金额取反
                                descAmt = descAmt.negate();
                            }
                            destCost = (destCost == null) ? BigDecimal.ZERO : destCost;
                            destTotalCost.put(costField, destCost.add(descAmt));
                        }
                    } else {
                        Map<String, BigDecimal> costMap = destRow.getEntryCostMap();
                        for (Map.Entry<String, BigDecimal> entry : costMap.entrySet()) {
                            String costField = entry.getKey();
                            BigDecimal descAmt = entry.getValue();
                            BigDecimal destCost = destTotalCost.get(costField);
                            if (srcFormid != null && srcFormid.equals(descObj) && isStepTransGroupNo && descAmt != null && descAmt.compareTo(BigDecimal.ZERO) != 0) {
                                // 目标单与源单业务对象相同时金额取反
                                descAmt = descAmt.negate();
                            }
                            destCost = (destCost == null) ? BigDecimal.ZERO : destCost;
                            destTotalCost.put(costField, destCost.add(descAmt));
                        }
                    }
                }
            }
            for (Map.Entry<Object, BigDecimal> entry : srcTotalCost.entrySet()) {
                Object costField = entry.getKey();
                // Pool 100 against targets totaling 99.99 leaves 0.01, which is added to the
                // largest-quantity target. It is negated when that target shares the source entity
                // under the step-transfer setting.
                BigDecimal diffCost = entry.getValue().subtract(destTotalCost.get(costField));
                if (diffCost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (maxQtyRow != null) {
                    BigDecimal currentGroupCost = maxQtyRow.getGroupCost(costField);
                    currentGroupCost = (currentGroupCost == null) ? BigDecimal.ZERO : currentGroupCost;
                    // 目标单与源单业务对象相同时尾差取反
                    if (srcFormid != null && srcFormid.equals(maxQtyRow.getBizEntityObject()) && isStepTransGroupNo) {
                        maxQtyRow.setGroupCost(costField, currentGroupCost.add(diffCost.negate()));
                    } else {
                        maxQtyRow.setGroupCost(costField, currentGroupCost.add(diffCost));
                    }

                }
            }
        }
    }
    
    /**
     * Weight allocation over ordered targets. Each non-last target gets pool × weight ÷ total
     * weight, flipped when its quantity sign opposes the sources', then scaled by base quantity ÷
     * occupied quantity. The last target gets the pool, signed by the overall target-versus-source
     * sign, minus what earlier non-charged-off targets took.
     */
    private void divideByQty(Map<Object,BigDecimal> srcTotalCost,Map<LocalRow,BillGroupRecord.ChildGroupInfo> destChildInfo,BigDecimal totalDestWeight,BillGroupRecord groupRecord,boolean calbycostelement,Map<Long,BigDecimal> destQtyMap,int srcQtySignum,Long defMatEleId4MatWf) {
        BigDecimal totalDestQty=BigDecimal.ZERO;
        for(BigDecimal qty:destQtyMap.values()) {
            totalDestQty=totalDestQty.add(qty);
        }
        // Sign of the summed target quantity times the first source's sign: targets totaling -5
        // with a positive source give -1, so the last member receives the negated remainder.
        int destCostSigum=(totalDestQty.signum())*srcQtySignum;
        Map<Object,BigDecimal> currentTotalCostMap=new HashMap<>();
        int destSize=destChildInfo.size();
        int i=0;
        boolean matWfGroup = isMatWfGroup(groupRecord.getDestEntryIds(), groupRecord);
        for(Map.Entry<LocalRow,BillGroupRecord.ChildGroupInfo> rowEntry: destChildInfo.entrySet()) {
            
            LocalRow destRow=rowEntry.getKey();
            
            BillGroupRecord.ChildGroupInfo childInfo=rowEntry.getValue();
            
            Boolean ischargeoffed=childInfo.ischargeoffed();
            
            int destQtySignum=destQtyMap.get(childInfo.getEntryId()).signum();
            
            boolean isNegate=(destQtySignum*srcQtySignum)==-1;
            
            // Example: pool 100 and three targets of weight 1 at precision 2, with base quantity
            // equal to occupied quantity, give 33.33, 33.33, then 100 - 66.66 = 33.34.
            if(i==destSize-1) {
                //最后一笔成员取剩余成本
                for(Map.Entry<Object,BigDecimal> entry:srcTotalCost.entrySet()) {
                    Object costField=entry.getKey();
                    BigDecimal currentTotalCost=currentTotalCostMap.get(costField);
                    currentTotalCost=(currentTotalCost==null)?(BigDecimal.ZERO):currentTotalCost;
                    BigDecimal groupCost=entry.getValue().multiply(new BigDecimal(destCostSigum)).subtract(currentTotalCost);
                    boolean isDefaultSubEle=defMatEleId4MatWf.equals(costField);
                    boolean calByEleAndMatNotDefSubEle= (calbycostelement && matWfGroup &&! isDefaultSubEle);
                    if(calByEleAndMatNotDefSubEle) {
                        continue;
                    }
                    //兼容除法 有零星的尾差
                    BigDecimal lastGroupCost=destRow.getGroupCost(costField);
                    lastGroupCost=(lastGroupCost==null)?BigDecimal.ZERO:lastGroupCost;
                    // The remainder is scaled by |base quantity| ÷ |occupied quantity|, so
                    // remainder 40 with base 6 and occupied 3 yields 80.
                    destRow.setGroupCost(costField, lastGroupCost.add(groupCost.multiply(destRow.getBaseqty().abs()).divide(childInfo.getOccupiedqty().abs(), destRow.getAmtprecision(), RoundingMode.HALF_UP)));
                }
            }else {
                for(Map.Entry<Object, BigDecimal> entry:srcTotalCost.entrySet()) {
                    Object costField=entry.getKey();
                    // A single target goes straight to the last-member branch, so a zero total
                    // weight throws only when there are two or more targets.
                    if (BigDecimal.ZERO.compareTo(totalDestWeight) == 0) {
                        throw new KDBizException(ResManager.loadKDString("成组关系权重为零，请检查成组关系记录以及成组关系配置。","GroupBillHolder_6","fi-calx-algox",new Object[]{}));
                    }
                    //按成组权重分配成本
                    BigDecimal groupCost=entry.getValue().multiply(childInfo.getWeight()).divide(totalDestWeight, destRow.getAmtprecision(), RoundingMode.HALF_UP);
                    if(isNegate) {
                        groupCost=groupCost.negate();
                    }
                    // Non-default elements in a material-workflow group are neither written nor
                    // counted, since their pool was pinned to zero.
                    boolean isDefaultSubEle=defMatEleId4MatWf.equals(costField);
                    boolean calByEleAndMatNotDefSubEle= (calbycostelement && matWfGroup &&! isDefaultSubEle);
                    if(calByEleAndMatNotDefSubEle) {
                        continue;
                    }
                    BigDecimal prevGroupCost=destRow.getGroupCost(costField);
                    prevGroupCost=(prevGroupCost==null)?BigDecimal.ZERO:prevGroupCost;
                    destRow.setGroupCost(costField, prevGroupCost.add(groupCost.multiply(destRow.getBaseqty().abs()).divide(childInfo.getOccupiedqty().abs(), destRow.getAmtprecision(), RoundingMode.HALF_UP)));
                    
                    // Charged-off targets keep their share but do not reduce what the last member
                    // receives.
                    if(!ischargeoffed) {
                        BigDecimal currentTotalCost=currentTotalCostMap.get(costField);
                        if(currentTotalCost==null) {
                            currentTotalCost=groupCost;
                        }else {
                            currentTotalCost=currentTotalCost.add(groupCost);
                        }
                        
                        currentTotalCostMap.put(costField, currentTotalCost);
                    }
                    
                }
            }
            i++;
        }
    }

    public Map<Long, BillGroupRecord> getDestRowRecordMap() {
        return destRowRecordMap;
    }

    public Map<Long, List<BillGroupRecord>> getSrcRowRecordMap() {
        return srcRowRecordMap;
    }
    
    /**
     * Must be called before addGroupRecord, since member values are read through commonInfo's
     * group-info row meta and record cost fields come from its element map.
     */
    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo=commonInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    /**
     * Standard-cost snapshots keyed by entry id; the allocation in this class never writes to
     * these rows.
     */
    public Map<Long, LocalRow> getOldMap() {
        return oldMap;
    }

    /**
     * 分组成本调整额插件分摊
     * @param destIdSet
     * @param calByCostElement
     */
    private void doCalGroupCostAddPriceEx(Set<Long> destIdSet, boolean calByCostElement) {
        // Offers calculated targets' element or column costs to registered group-cost add-price
        // plugins and writes back what they return. With no plugin registered, the method returns
        // before building anything.
        PluginProxy<ICalGroupCostAddPriceEx> pluginProxy = PluginProxy.create(null, ICalGroupCostAddPriceEx.class,
            "FI_CAL_GROUPCOST_ADDPRICE", null);
        List<ICalGroupCostAddPriceEx> plugins = pluginProxy.getPlugins();
        if (plugins.isEmpty()) {
            return;
        }
        // Keys join cost account, entry id and element id or column name with '|'; account 11,
        // entry 205 and element 3 give '11|205|3'.
        String splitStr = "|";
        Set<Long> bizBillIds = new HashSet<>(16);
        
        Map<String, BigDecimal> acctRecIdEleCostMap = new HashMap<>(16);
        
        Map<String, LocalRow> keyRowMap = new HashMap<>(16);
        for(Long destId : destIdSet) {
            //获取组后的LocalRow
            LocalRow row = rowMap.get(destId);
            //对未计算的成员不进行加点计算
            if (row != null && row.isGroupCostCalculated()) {
                // Targets still flagged uncalculated are left out, so plugins see only targets
                // this group has finished.
                bizBillIds.add(row.getBizbillid());
                Long costAcctId = row.getCostaccountid();
                Long entryId = row.getEntryId();
                if (calByCostElement) {
                    for (Map.Entry<Long, BigDecimal> entry : row.getElementCostMap().entrySet()) {
                        String key = costAcctId + splitStr + entryId + splitStr + entry.getKey();
                        acctRecIdEleCostMap.put(key, entry.getValue());
                        keyRowMap.put(key, row);
                    }
                } else {
                    for (Map.Entry<String, BigDecimal> entry : row.getEntryCostMap().entrySet()) {
                        String key = costAcctId + splitStr + entryId + splitStr + entry.getKey();
                        acctRecIdEleCostMap.put(key, entry.getValue());
                        keyRowMap.put(key, row);
                    }
                }
            }
        }
        if(acctRecIdEleCostMap.isEmpty()) {
            return;
        }
        // A copy is taken before the plugins run so that changed values can be logged afterwards.
        Map<String,BigDecimal> beforeCostMap = new HashMap<>(acctRecIdEleCostMap);
        // Plugins receive the mutable map and the business bill ids and report results by editing
        // the map in place.
        pluginProxy.callReplace(plugin -> {
            ((ICalGroupCostAddPriceEx)plugin).doCalGroupCostAddPriceEx(acctRecIdEleCostMap, bizBillIds);
            return null;
        });
        for (Map.Entry<String,BigDecimal> entry : acctRecIdEleCostMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal newCost = entry.getValue();
            BigDecimal oldCost=beforeCostMap.get(key);
            if(oldCost!=null && oldCost.compareTo(newCost)!=0) {
                logger.info("GroupBillHolder_doCalGroupCostAddPriceEx key:{}, beforeCost:{}, afterCost:{}",key,oldCost,newCost);
            }
        }
        // 插件返回到row
        Set<LocalRow> changedRows = new HashSet<>(16);
        // Every key mapped back to a row is written, changed or not; keys added by plugins that
        // match no row are ignored.
        for (Map.Entry<String, BigDecimal> entry : acctRecIdEleCostMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal newCost = entry.getValue();
            LocalRow row = keyRowMap.get(key);
            if (row == null) {
                continue;
            }
            // The pipe is escaped because split takes a regular expression.
            String[] keySplit = key.split("\\|");
            String elementOrField = keySplit[2];
            if (calByCostElement) {
                row.setCost(Long.valueOf(elementOrField), newCost);
            } else {
                row.setCost(elementOrField, newCost);
            }
            changedRows.add(row);
        }
        // Actual cost is refreshed once per touched row, after all of its keys are written.
        for (LocalRow row : changedRows) {
            row.refreshActualCost();
        }
    }

    /**
     * Returns the fixed setting id when an im_bgrecord entry with this business entry id carries
     * it, otherwise null. A null entry id, or any exception during the query, also yields null.
     */
    private Long queryBgsettingByBizBillEntryId(Long bizbillentryid){
        if(bizbillentryid == null){
            return null;
        }
        try{
            QFilter filter = new QFilter("entryentity.bizentryid", "=", bizbillentryid);
            filter.and("bgsetting", "=", 1668142027407135744L);
            // The dataset is opened in try-with-resources so it is closed on every path, including
            // the early return.
            try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord", "bgsetting", filter.toArray(), null)){
                if (ds.hasNext()) {
                    Row row = ds.next();
                    return row.getLong("bgsetting");
                }
            }
        }catch (Exception e){
            // do nothing
        }
        return null;
    }
}
