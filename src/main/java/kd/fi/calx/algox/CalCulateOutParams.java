/*
 * Collects the settings of an outbound cost calculation run: calculation entries per cost account
 * and calc range, a running mode per account type, report switches, cost-at-end-date and
 * weighted-average options, a material number range, a concurrency level and paired remote and
 * local paths. addEntry picks the calc ranges, and joinEntry stores one CalCulateOutParamEntry per
 * key "costAccountId#calrangeId". When the same key comes again, it merges material ids instead of
 * adding a second entry. The constructor seeds the running modes, and the setters and
 * hasCalInTimeAccountType then read or change them. The other members only store values for
 * callers.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

public class CalCulateOutParams implements Serializable {
    /**
     * Starts as an empty map. The shown code only stores and returns it.
     */
    private Map<String, Map<Long, String>> checkItems = new HashMap(16);
    private boolean writeRpt = true;
    private boolean writeErrRpt = false;
    /**
     * Keyed by AccountTypeEnum values. The constructor puts a value for six account types, and the
     * per-type setters below overwrite single values.
     */
    private Map<String, Integer> runningModeMap = new HashMap();
    /**
     * Keyed by "costAccountId#calrangeId", for example "10#3". addEntry and addEntryNoHandle fill
     * it, and setEntrys replaces the whole map, including anything already joined.
     */
    private Map<String, CalCulateOutParamEntry> entrys = new HashMap();
    private Long querySchemeId = 0L;
    private String calNumber = "";
    private boolean matrix;
    /**
     * costatenddateenable and costatenddate are stored independently. Nothing here checks that a
     * date is set when the flag is true.
     */
    private boolean costatenddateenable = false;
    private Date costatenddate;
    private boolean voucherdutweightedavgat = false;
    private boolean desigoutweightedavgat = false;
    private boolean coverdesigoutcost = false;
    /**
     * Defaults to null, unlike the path and number strings, which default to "".
     */
    private String billNoFilterStr;
    private boolean calGroupAcct = false;
    private Long dataFileId = 0L;
    /**
     * Each Repath field is paired with a Locpath field of the same stem, and all of them start as
     * "". The shown code only stores them.
     */
    private String costRcrdRepath = "";
    private String costRcrdLocpath = "";
    private String balRepath = "";
    private String balLocpath = "";
    private String costSubRcrdRepath = "";
    private String costSubRcrdLocpath = "";
    private String writeCostRcrdRepath = "";
    private String writeCostRcrdLocpath = "";
    private String writeCostRcrdERepath = "";
    private String writeCostRcrdELocpath = "";
    private String writeCostRcrdDRepath = "";
    private String writeCostRcrdDLocpath = "";
    private String writeCalcRptHRepath = "";
    private String writeCalcRptHLocpath = "";
    private String writeCalcRptERepath = "";
    private String writeCalcRptELocpath = "";

    public String getExpdiffbal() {
        return expdiffbal;
    }

    public void setExpdiffbal(String expdiffbal) {
        this.expdiffbal = expdiffbal;
    }

    private String expdiffbal = "";

    public String getStartMatNumber() {
        return startMatNumber;
    }

    public void setStartMatNumber(String startMatNumber) {
        this.startMatNumber = startMatNumber;
    }

    public String getEndMatNumber() {
        return endMatNumber;
    }

    public void setEndMatNumber(String endMatNumber) {
        this.endMatNumber = endMatNumber;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    private String startMatNumber = "";
    private String endMatNumber = "";
    /**
     * The default of 5 applies unless setConcurrency is called. No range check is made.
     */
    private int concurrency = 5;

    public boolean isInvockCostprice4Rework() {
        return invockCostprice4Rework;
    }

    public void setInvockCostprice4Rework(boolean invockCostprice4Rework) {
        this.invockCostprice4Rework = invockCostprice4Rework;
    }

    /**
     * Defaults to true and is only stored and returned here.
     */
    private boolean invockCostprice4Rework = true;

    public void setEntrys(Map<String, CalCulateOutParamEntry> entrys) {
        this.entrys = entrys;
    }

    private boolean subTask = false;

    public boolean isSubTask() {
        return subTask;
    }

    public void setIsSubTask(boolean isSubTask) {
        this.subTask = isSubTask;
    }

    /**
     * Boxed Boolean defaulting to TRUE. The setter accepts null, and the getter then returns null
     * as is.
     */
    private Boolean isUpdateBalAtEnd = Boolean.TRUE;

    public Boolean isUpdateBalAtEnd() {
        return this.isUpdateBalAtEnd;
    }

    public void setUpdateBalAtEnd(Boolean isUpdateBalAtEnd) {
        this.isUpdateBalAtEnd = isUpdateBalAtEnd;
    }

    /**
     * Default modes: weighted average, spprice, periodic FIFO and standard cost are set to 1,
     * while in-time moving average and FIFO are set to 0, so hasCalInTimeAccountType starts false.
     * Standard cost has no dedicated setter below.
     */
    public CalCulateOutParams() {
        this.runningModeMap.put(AccountTypeEnum.WEIGHTAVG.getValue(), 1);
        this.runningModeMap.put(AccountTypeEnum.SPPRICE.getValue(), 1);
        this.runningModeMap.put(AccountTypeEnum.MOVEDAVG_INTIME.getValue(), 0);
        this.runningModeMap.put(AccountTypeEnum.FIFO.getValue(), 0);
        this.runningModeMap.put(AccountTypeEnum.FIN_FOUT_PERIOD.getValue(), 1);
        this.runningModeMap.put(AccountTypeEnum.STANDARDCOST.getValue(), 1);
    }

    public Map<String, CalCulateOutParamEntry> getEntrys() {
        return this.entrys;
    }

    public Map<String, Map<Long, String>> getCheckItems() {
        return this.checkItems;
    }

    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }

    public boolean isWriteRpt() {
        return this.writeRpt;
    }

    public void setWriteRpt(boolean writeRpt) {
        this.writeRpt = writeRpt;
    }

    public boolean isWriteErrRpt() {
        return this.writeErrRpt;
    }

    public void setWriteErrRpt(boolean writeErrRpt) {
        this.writeErrRpt = writeErrRpt;
    }

    /**
     * With no range given, queries cal_bd_calrange for ranges of this account with status "C" and
     * enable true, and joins one entry per range found. A given range id is used as is without
     * that query.
     */
    public void addEntry(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        QFilter filter;
        if(calrangeId == null) {
            filter = new QFilter("costaccount", "=", costAccountId);
            filter = filter.and("status", "=", "C");
            filter = filter.and("enable", "=", Boolean.TRUE);
            DynamicObjectCollection rangeCol = QueryServiceHelper.query("cal_bd_calrange", "id", filter.toArray());
            // No usable range means nothing to calculate, so the account name is loaded only to
            // build the error message before throwing.
            if(rangeCol.isEmpty()) {
                DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount", "number,name");
                String msg = String.format(ResManager.loadKDString("请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围", "CostAccount_3", "fi-calx-algox", new Object[0]), costAccount.getString("name"));
                throw new KDBizException(msg);
            }

            Iterator rangeIterator = rangeCol.iterator();

            while(rangeIterator.hasNext()) {
                DynamicObject calRange = (DynamicObject)rangeIterator.next();
                this.joinEntry(costAccountId, calRange.getLong("id"), materialIdSet);
            }
        } else {
            this.joinEntry(costAccountId, calrangeId, materialIdSet);
        }

    }

    /**
     * Preloaded variant with no emptiness check. An empty range collection adds nothing, and a
     * null currentperiod makes the first new entry's constructor throw.
     */
    public void addEntry(DynamicObject costAccount, DynamicObjectCollection rangeCol, Set<Object> materialIdSet, DynamicObject currentperiod) {
        Iterator rangeIterator = rangeCol.iterator();
        while(rangeIterator.hasNext()) {
            DynamicObject calRange = (DynamicObject)rangeIterator.next();
            this.joinEntry(costAccount, calRange.getLong("id"), materialIdSet, currentperiod);
        }
    }

    /**
     * Joins exactly the given pair without expanding a null calrangeId into ranges. A null id
     * therefore yields the key "costAccountId#null".
     */
    public void addEntryNoHandle(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        this.joinEntry(costAccountId, calrangeId, materialIdSet);
    }

    /**
     * Example: joining (10, 3, {a}) creates entry "10#3". Joining (10, 3, {b}) then leaves it
     * covering {a, b}. A later join with a null set switches that entry to all materials for good.
     */
    private void joinEntry(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        String key = costAccountId + "#" + calrangeId;
        CalCulateOutParamEntry entry = this.entrys.get(key);
        if(entry == null) {
            entry = new CalCulateOutParamEntry(costAccountId, calrangeId, materialIdSet);
            this.entrys.put(key, entry);
        } else {
            entry.joinMaterialIDs(materialIdSet);
        }

    }

    /**
     * On an existing key, the passed costAccount and currentperiod are ignored and only the
     * materials are merged. Account and period data keep the values from the first join.
     */
    private void joinEntry(DynamicObject costAccount, Long calrangeId, Set<Object> materialIdSet, DynamicObject currentperiod) {
        Long costAccountId = costAccount.getLong("id");
        String key = costAccountId + "#" + calrangeId;
        CalCulateOutParamEntry entry = this.entrys.get(key);
        if(entry == null) {
            entry = new CalCulateOutParamEntry(costAccount, calrangeId, materialIdSet, currentperiod);
            this.entrys.put(key, entry);
        } else {
            entry.joinMaterialIDs(materialIdSet);
        }

    }

    /**
     * Each of these five setters overwrites the constructor default for one account type. There is
     * no check on the mode value.
     */
    public void setWeightavgRunningMode(int runningMode) {
        this.runningModeMap.put(AccountTypeEnum.WEIGHTAVG.getValue(), runningMode);
    }

    public void setSppriceRunningMode(int runningMode) {
        this.runningModeMap.put(AccountTypeEnum.SPPRICE.getValue(), runningMode);
    }

    public void setMovedavgRunningMode(int runningMode) {
        this.runningModeMap.put(AccountTypeEnum.MOVEDAVG_INTIME.getValue(), runningMode);
    }

    public void setFifoRunningMode(int runningMode) {
        this.runningModeMap.put(AccountTypeEnum.FIFO.getValue(), runningMode);
    }

    public void setFifoPeriodRunningMode(int runningMode) {
        this.runningModeMap.put(AccountTypeEnum.FIN_FOUT_PERIOD.getValue(), runningMode);
    }

    /**
     * Returns the live map, so changes a caller makes to it affect hasCalInTimeAccountType.
     */
    public Map<String, Integer> getRunningModeMap() {
        return this.runningModeMap;
    }

    /**
     * Only in-time moving average and FIFO count here. Any nonzero mode for either makes the
     * result true. The unboxing relies on both keys having been put by the constructor.
     */
    public boolean hasCalInTimeAccountType() {
        return this.runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()).intValue() != 0 || this.runningModeMap.get(AccountTypeEnum.FIFO.getValue()).intValue() != 0;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public Long getQuerySchemeId() {
        return this.querySchemeId;
    }

    public String getCalNumber() { return this.calNumber; }

    public void setCalNumber(String calNumber) { this.calNumber = calNumber; }

    public void setMatrix(boolean matrix) { this.matrix = matrix; }

    /**
     * Uses a get prefix rather than is for this boolean, as getCalGroupAcct does below.
     */
    public boolean getMatrix() { return this.matrix; }

    public boolean isCostatenddateenable() { return this.costatenddateenable; }

    public void setCostatenddateenable(boolean costatenddateenable) { this.costatenddateenable = costatenddateenable; }

    public Date getCostatenddate() { return this.costatenddate; }

    public void setCostatenddate(Date costatenddate) { this.costatenddate = costatenddate; }

    public boolean isVoucherdutweightedavgat() { return this.voucherdutweightedavgat; }

    public void setVoucherdutweightedavgat(boolean voucherdutweightedavgat) {
        this.voucherdutweightedavgat = voucherdutweightedavgat;
    }

    public boolean isDesigoutweightedavgat() { return this.desigoutweightedavgat; }

    public void setDesigoutweightedavgat(boolean desigoutweightedavgat) {
        this.desigoutweightedavgat = desigoutweightedavgat;
    }

    public boolean isCoverdesigoutcost() { return this.coverdesigoutcost; }

    public void setCoverdesigoutcost(boolean coverdesigoutcost) { this.coverdesigoutcost = coverdesigoutcost; }

    /**
     * Returns null unless setBillNoFilterStr has been called.
     */
    public String getBillNoFilterStr() { return this.billNoFilterStr; }

    public void setBillNoFilterStr(String billNoFilterStr) { this.billNoFilterStr = billNoFilterStr; }

    public boolean getCalGroupAcct() { return this.calGroupAcct; }

    public void setCalGroupAcct(boolean calGroupAcct) { this.calGroupAcct = calGroupAcct; }

    /**
     * Defaults to 0L rather than null.
     */
    public Long getDataFileId() {
        return this.dataFileId;
    }

    public void setDataFileId(Long dataFileId) {
        this.dataFileId = dataFileId;
    }

    public String getCostRcrdRepath() {
        return this.costRcrdRepath;
    }

    public void setCostRcrdRepath(String costRcrdRepath) {
        this.costRcrdRepath = costRcrdRepath;
    }

    public String getCostRcrdLocpath() {
        return this.costRcrdLocpath;
    }

    public void setCostRcrdLocpath(String costRcrdLocpath) {
        this.costRcrdLocpath = costRcrdLocpath;
    }

    public String getBalRepath() {
        return this.balRepath;
    }

    public void setBalRepath(String balRepath) {
        this.balRepath = balRepath;
    }

    public String getBalLocpath() {
        return this.balLocpath;
    }

    public void setBalLocpath(String balLocpath) {
        this.balLocpath = balLocpath;
    }

    public String getCostSubRcrdRepath() {
        return this.costSubRcrdRepath;
    }

    public void setCostSubRcrdRepath(String costSubRcrdRepath) {
        this.costSubRcrdRepath = costSubRcrdRepath;
    }

    public String getCostSubRcrdLocpath() {
        return this.costSubRcrdLocpath;
    }

    public void setCostSubRcrdLocpath(String costSubRcrdLocpath) {
        this.costSubRcrdLocpath = costSubRcrdLocpath;
    }

    public String getWriteCostRcrdRepath() {
        return this.writeCostRcrdRepath;
    }

    public void setWriteCostRcrdRepath(String writeCostRcrdRepath) {
        this.writeCostRcrdRepath = writeCostRcrdRepath;
    }

    public String getWriteCostRcrdLocpath() {
        return this.writeCostRcrdLocpath;
    }

    public void setWriteCostRcrdLocpath(String writeCostRcrdLocpath) {
        this.writeCostRcrdLocpath = writeCostRcrdLocpath;
    }

    public String getWriteCostRcrdERepath() {
        return this.writeCostRcrdERepath;
    }

    public void setWriteCostRcrdERepath(String writeCostRcrdERepath) {
        this.writeCostRcrdERepath = writeCostRcrdERepath;
    }

    public String getWriteCostRcrdELocpath() {
        return this.writeCostRcrdELocpath;
    }

    public void setWriteCostRcrdELocpath(String writeCostRcrdELocpath) {
        this.writeCostRcrdELocpath = writeCostRcrdELocpath;
    }

    public String getWriteCostRcrdDRepath() {
        return this.writeCostRcrdDRepath;
    }

    public void setWriteCostRcrdDRepath(String writeCostRcrdDRepath) {
        this.writeCostRcrdDRepath = writeCostRcrdDRepath;
    }

    public String getWriteCostRcrdDLocpath() {
        return this.writeCostRcrdDLocpath;
    }

    public void setWriteCostRcrdDLocpath(String writeCostRcrdDLocpath) {
        this.writeCostRcrdDLocpath = writeCostRcrdDLocpath;
    }

    public String getWriteCalcRptHRepath() {
        return this.writeCalcRptHRepath;
    }

    public void setWriteCalcRptHRepath(String writeCalcRptHRepath) {
        this.writeCalcRptHRepath = writeCalcRptHRepath;
    }

    public String getWriteCalcRptHLocpath() {
        return this.writeCalcRptHLocpath;
    }

    public void setWriteCalcRptHLocpath(String writeCalcRptHLocpath) {
        this.writeCalcRptHLocpath = writeCalcRptHLocpath;
    }

    public String getWriteCalcRptERepath() {
        return this.writeCalcRptERepath;
    }

    public void setWriteCalcRptERepath(String writeCalcRptERepath) {
        this.writeCalcRptERepath = writeCalcRptERepath;
    }

    public String getWriteCalcRptELocpath() {
        return this.writeCalcRptELocpath;
    }

    public void setWriteCalcRptELocpath(String writeCalcRptELocpath) {
        this.writeCalcRptELocpath = writeCalcRptELocpath;
    }
}
