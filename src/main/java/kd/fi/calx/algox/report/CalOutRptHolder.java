/*
 * Collects the header row and entry rows of one cost-calculation output report in memory and then
 * writes them to storage. The constructor fills a 27-slot header array with defaults and a
 * generated id. Setters fill header slots by fixed position. The createNew* methods append 15-slot
 * entry rows and return each row's list index, which callers keep to fill formulas and
 * descriptions later. flushRptInfo either publishes the whole serializable holder to a message
 * queue or writes directly through flushRptInfoToDB, which stores entries in a Parquet file or in
 * relational tables and then batch-inserts any equation-system detail rows.
 */
package kd.fi.calx.algox.report;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.helper.FileHelper;
import kd.fi.file.parquet.helper.FileInfoHelper;

/**
 * 本类用于保存成本计算日志信息
 * 
 *
 */
public class CalOutRptHolder implements Serializable {

	/**
	 * The logger is registered under CalculateOutService's class, so these messages appear under
	 * that logger name.
	 */
	private static final Log logger = LogFactory.getLog(CalculateOutService.class);

	/**
	 * A fixed id lets a holder serialized with a shorter header array still deserialize;
	 * flushRptInfoToDB pads such headers to 27 slots.
	 */
	private static final long serialVersionUID = -1059986022198861582L;

	/**
	 * rptid,calcostaccountid,materialid,dividebasisid,dividebasisvalue,accounttype,periodid,caltime,calstatus,nextseq
	 */
	private static final String INSERT_RPTHEAD_SQL = "insert into t_cal_caloutrpt("
			+ "fid,fcostaccountid,fmaterialid,fdividebasisid,fcaldimensionid,fdividebasisvalue,"
			+ "fcaldimensionvalue,faccounttype,fperiodid,fcaltime,fcalstatus,fnextseq,"
			+ "fcalorgid,fcalrangeid,flog,foperationuserid,fmatrix,fcostatenddateenable,fcostatenddate,"
			+ "fassistid,fconfiguredcodeid,fprojectid,ftracknumberid,fcalnumber,"
			+ "fstoragetype,fdatafileid,fcostdomainkey)" + "values(" + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * 单据字段：rptid,entryid,entryseq,bizbillid,bizbillentryid ，bilnumber，billtype,inputinfo,outputinfo,balanceinfo
	 */
	private static final String INSERT_RPTENTRY_SQL = "insert into t_cal_caloutrptentry(" + "fid,fentryid,fseq,"
			+ "fbizbillid,fbizbillentryid,"
			+ "fbilltypenum,fbilltype,fbillnumber,"
			+ "finstr,foutstr,fbalancestr,fparententryid,"
			+ "fbizdate,fauditdate,fdescribe" + ")values(" + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Counts the rows created by the createNew* methods: fseq is size+1 and the returned index is
	 * size-1. setEntrys does not reset it.
	 */
	private int size = 0;
	/**
	 * Generated once per holder. It is stored in rptHead[0] and in slot 0 of every entry, which
	 * links the entries to the header.
	 */
	private Long fid;
	/**
	 * Set only by createNewEntry(LocalRow) or setHasBill. When it is false, flushRptInfo writes
	 * nothing at all.
	 */
	private boolean hasBill = false;

	/**
	 * 当前存储的单据信息
	 */
	private Object[] rptHead;// 头信息
	/**
	 * Each row has 15 slots in the same order as the INSERT_RPTENTRY_SQL parameters and
	 * ENTRY_ROW_META fields.
	 */
	private List<Object[]> entrys;// 分录信息

	/**
	 * Region used with CAL_RPT_QUEUE when flushRptInfo creates its publisher.
	 */
	public static final String FI_REGION = "fi";

	public static final String CAL_RPT_QUEUE = "fi.calx.calrpt";

	/**
	 * 标记是否更新过成本价，更新过的以Map的形式保存下来
	 */
	private Map<Integer, Boolean> updateCostPriceMap;

	/**
	 * 方程组明细数据（每行一条），用于批量写库
	 */
	private List<Object[]> matrixDtls = new ArrayList<Object[]>(16);

	/**
	 * 方程组明细插入SQL
	 */
	private static final String INSERT_MATRIX_DTL_SQL =
			"insert into t_cal_caloutrpt_dtl ("
			+ "fid,frptid,fmatrixtype,fbillno,fbookdate,fauditdate,"
			+ "fcostsubelementid,fbaseunitid,fcurrencyid,"
			+ "finqty,finunitcost,fincost,foutqty,foutunitcost,foutcost,"
			+ "fcostdomainkey,fperiodid,fcostaccountid,fcaltime,"
			+ "fentryid,fsortlistid,fentity,"
			+ "fremark,fcostpricesource,"
			+ "fmaterialid,fbilltypename)"
			+ "values("
			+ "?,?,?,?,?,?,"
			+ "?,?,?,"
			+ "?,?,?,?,?,?,"
			+ "?,?,?,?,"
			+ "?,?,?,"
			+ "?,?,"
			+ "?,?" + ")";

	// ========== Parquet 分录存储相关常量 ==========
	/** 分录存储方式-关系型数据库 */
	public static final String ENTRY_STORAGE_DB = "R";
	/** 分录存储方式-对象存储文件 */
	public static final String ENTRY_STORAGE_FILE = "O";

	/** datafile 文件任务标识前缀 */
	private static final String DATAFILE_TASKKEY_PREFIX = "caloutrpt";

	/**
	 * Parquet 写入用 RowMeta（与 t_cal_caloutrptentry 表字段对齐）
	 */
	private static final RowMeta ENTRY_ROW_META = new RowMeta(new Field[]{
			new Field("fid", DataType.LongType),
			new Field("fentryid", DataType.LongType),
			new Field("fseq", DataType.IntegerType),
			new Field("fbizbillid", DataType.LongType),
			new Field("fbizbillentryid", DataType.LongType),
			new Field("fbilltypenum", DataType.StringType),
			new Field("fbilltype", DataType.StringType),
			new Field("fbillnumber", DataType.StringType),
			new Field("finstr", DataType.StringType),
			new Field("foutstr", DataType.StringType),
			new Field("fbalancestr", DataType.StringType),
			new Field("fparententryid", DataType.LongType),
			new Field("fbizdate", DataType.StringType),
			new Field("fauditdate", DataType.StringType),
			new Field("fdescribe", DataType.StringType)
	});

	/**
	 * Header slot positions follow the INSERT_RPTHEAD_SQL column order, for example 9 fcaltime, 10
	 * fcalstatus, 11 fnextseq, 14 flog, 24 fstoragetype, 25 fdatafileid and 26 fcostdomainkey. Ids
	 * default to 0 and texts to empty strings.
	 */
	public CalOutRptHolder() {
		this.entrys = new ArrayList<Object[]>();
		fid = DB.genLongId("t_cal_caloutrpt");
		this.rptHead = new Object[27];
		rptHead[0] = fid;
		rptHead[1] = 0L;
		rptHead[2] = 0L;
		rptHead[3] = 0L;
		rptHead[4] = 0L;
		rptHead[5] = "";
		rptHead[6] = "";
		rptHead[7] = "";
		rptHead[8] = 0L;
		// The calculation time is fixed when the holder is built, and flushEntryToDB later uses it
		// as a sharding hint value.
		rptHead[9] = new Timestamp(TimeServiceHelper.now().getTime());
		rptHead[10] = RptStatus.SUCESS.getValue();
		rptHead[11] = 0;
		rptHead[12] = 0L;
		rptHead[13] = 0L;
		rptHead[14] = "";
		// The operator recorded is the user of the request context in which the holder is
		// constructed, not the one in which it is flushed.
		rptHead[15] = RequestContext.get().getCurrUserId();
		rptHead[16] = false;
		rptHead[17] = false;
		rptHead[18] = null;
		rptHead[19] = 0L;
		rptHead[20] = 0L;
		rptHead[21] = 0L;
		rptHead[22] = 0L;
		rptHead[23] = "";
		// Storage starts as relational; flushEntryToParquet switches it to file storage only after
		// a file is written.
		rptHead[24] = ENTRY_STORAGE_DB;
		rptHead[25] = 0L;
		rptHead[26] = " ";

		this.updateCostPriceMap = new HashMap<Integer, Boolean>(16);
	}

	public Long getCalRptID() {
		return fid;
	}

	public void setCostAccountID(Long costAccountID) {
		this.rptHead[1] = costAccountID;
	}

	public void setCalNumber(String calNumber) {
		this.rptHead[23] = calNumber;
	}

	public void setCalOrgID(Long calOrgID) {
		this.rptHead[12] = calOrgID;
	}

	public void setCalRangeID(Long calRangeID) {
		this.rptHead[13] = calRangeID;
	}

	public void setMaterialID(Long materialID) {
		this.rptHead[2] = materialID;
	}

	public void setDivideBasisID(Long divideBasisID) {
		this.rptHead[3] = divideBasisID;
	}

	public void setCalDimensionID(Long calDimensionID) {
		this.rptHead[4] = calDimensionID;
	}

    public void setCostdomainkey(String costdomainkey) {
        this.rptHead[26] = costdomainkey;
    }

	/**
	 * Joins distinct values with "&": adding "A", then "B", then "A" gives "A&B". Null or empty
	 * input is ignored. The duplicate test is a substring test, so "A" is skipped if "AB" is
	 * already present.
	 */
	public void addDivideBasisValue(String value) {
		if (null == value || value.isEmpty()) {
			return;
		}
		String values = (String) rptHead[5];
		if (values.contains(value)) {
			return;
		}
		if (values.isEmpty()) {
			values = value;
		} else {
			values = values + "&" + value;
		}
		rptHead[5] = values;
	}

	public void setCalDimensionValue(String calDimension) {
		this.rptHead[6] = calDimension;
	}

	public void setAccountType(String accountType) {
		this.rptHead[7] = accountType;
	}

	/**
	 * Once ERROR is stored, later calls are ignored, so an error status cannot be overwritten by a
	 * later success.
	 */
	public void setCalStatus(RptStatus status) {
		if (RptStatus.ERROR.getValue().equals(rptHead[10]))
			return;
		this.rptHead[10] = status.getValue();
	}

	public String getCalStatusValue() {
		return (String) this.rptHead[10];
	}

	public void setPeriodID(Long periodID) {
		this.rptHead[8] = periodID;
	}

	/**
	 * Calls toString on slot 14, so a null passed to setNewLog makes this throw
	 * NullPointerException.
	 */
	public String getLog() {
		return rptHead[14].toString();
	}

	/**
	 * Appends with no separator; callers must supply their own delimiters. The first call on an
	 * empty log simply stores the text.
	 */
	public void setLog(String log) {
		if ("".equals(this.rptHead[14])) {
			rptHead[14] = log;
		} else {
			rptHead[14] = new StringBuilder().append(rptHead[14]).append(log).toString();
		}
	}

	/**
	 * Replaces the whole accumulated log instead of appending to it.
	 */
	public void setNewLog(String log) {
		rptHead[14] = log;
	}

	public void setMatrix(boolean isMatrix) {
		rptHead[16] = isMatrix;
	}

	public Boolean getMatrix() {
		return (Boolean) rptHead[16];
	}

	public void setCostatenddateenable(boolean costatenddateenable) {
		rptHead[17] = costatenddateenable;
	}

	public void setCostatenddate(Date costatenddate) {
		rptHead[18] = costatenddate;
	}

	public void setAssistId(Long assistid) {
		rptHead[19] = assistid;
	}

	public void setConfiguredcodeId(Long configuredcodeid) {
		rptHead[20] = configuredcodeid;
	}

	public void setProjectId(Long projectid) {
		rptHead[21] = projectid;
	}

	public void setTracknumberId(Long tracknumberid) {
		rptHead[22] = tracknumberid;
	}

	/**
	 * 函数描述：创建一个日志分录 函数参数：单据行 返回：分录在list中的索引
	 */
	public int createNewEntry(LocalRow row) {
		// Only this overload marks hasBill. A holder filled only through the other overloads is
		// skipped by flushRptInfo unless setHasBill(true) is called.
		this.hasBill = true;
		Object[] entry = new Object[15];
		entry[0] = fid;
		// Each entry gets its own generated id. It is written as fentryid and is copied into
		// fparententryid by createNewSubEntry.
		entry[1] = DB.genLongId("t_cal_caloutrptentry");
		// fseq is 1-based while the returned index is 0-based: the first entry gets fseq 1 and
		// returns 0.
		entry[2] = this.size + 1;
		entry[3] = row.getBizbillid();
		entry[4] = row.getBizbillentryid();
		entry[5] = row.getBilltypenum();
		entry[6] = row.getBilltype();
		entry[7] = row.getBillnumber();
		entry[8] = "";
		entry[9] = "";
		entry[10] = "";
		entry[11] = 0L;
		// Dates are stored as Timestamp for the JDBC batch; a missing date stays null, and
		// convertEntrysForParquet turns it into "".
		if (row.getBizDate() != null) {
			entry[12] = new Timestamp(row.getBizDate().getTime());
		} else {
			entry[12] = null;
		}
		if (row.getAuditTime() != null) {
			entry[13] = new Timestamp(row.getAuditTime().getTime());
		} else {
			entry[13] = null;
		}
		entry[14] = "";
		this.size++;
		entrys.add(entry);
		return this.size - 1;
	}

	/**
	 * 函数描述：另一种创建分录的方式 函数参数：成本调整单信息 返回：分录在list中的索引
	 */
	public int createNewEntry(CostAdjustInfo info) {
		Object[] entry = new Object[15];
		entry[0] = fid;
		entry[1] = DB.genLongId("t_cal_caloutrptentry");
		entry[2] = this.size + 1;
		entry[3] = info.getCostAdjustId();
		entry[4] = info.getCostAdjustEntryId();
		entry[5] = "cal_costadjustbill";
		// The bill type name comes from the resource bundle, so its text follows the current
		// language.
		entry[6] = ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox", new Object[0]);
		entry[7] = info.getBillNo();
		entry[8] = "";
		entry[9] = "";
		entry[10] = "";
		entry[11] = 0L;
		if (info.getBizDate() != null) {
			entry[12] = new Timestamp(info.getBizDate().getTime());
		} else {
			entry[12] = null;
		}
		if (info.getAuditDate() != null) {
			entry[13] = new Timestamp(info.getAuditDate().getTime());
		} else {
			entry[13] = null;
		}
		// The describe slot receives the text that the enum returns for the adjustment bill's
		// creation type.
		entry[14] = CostAdjustBilCreateTypeEnum.getEnumDesc(info.getCreateType());
		this.size++;
		entrys.add(entry);
		return this.size - 1;
	}

	/**
	 * 参数描述：index 父分录在list中的索引，materialName 子节点的材料要素 返回：分录在list中的索引
	 */
	public int createNewSubEntry(int index, String materialName) {
		// index must refer to an existing row, otherwise List.get throws. The parent's fentryid
		// goes into slot 11, and the material name is stored in the bill-number slot.
		Object[] parent = entrys.get(index);
		Object parentID = parent[1];
		Object[] entry = new Object[15];
		entry[0] = fid;
		entry[1] = DB.genLongId("t_cal_caloutrptentry");
		entry[2] = this.size + 1;
		entry[3] = 0L;
		entry[4] = 0L;
		entry[5] = "";
		entry[6] = "";
		entry[7] = materialName;
		entry[8] = "";
		entry[9] = "";
		entry[10] = "";
		entry[11] = parentID;
		entry[12] = null;
		entry[13] = null;
		entry[14] = "";
		this.size++;
		entrys.add(entry);
		return this.size - 1;
	}

	/**
	 * Creates a blank entry with no bill link, for callers that fill slots later through
	 * setEntryValue.
	 */
	public int createNewEntry() {
		Object[] entry = new Object[15];
		entry[0] = fid;
		entry[1] = DB.genLongId("t_cal_caloutrptentry");
		entry[2] = this.size + 1;
		entry[3] = 0L;
		entry[4] = 0L;
		entry[5] = "";
		entry[6] = "";
		entry[7] = "";
		entry[8] = "";
		entry[9] = "";
		entry[10] = "";
		entry[11] = 0L;
		entry[12] = null;
		entry[13] = null;
		entry[14] = "";
		this.size++;
		entrys.add(entry);
		return this.size - 1;
	}

	public void setBillType(int index, String billtype) {
		Object[] objs = entrys.get(index);
		objs[6] = billtype;
	}

	public void setInFormula(int index, String formula) {
		Object[] objs = entrys.get(index);
		// Text longer than 450 characters is cut to its first 449; for example, 500 characters
		// becomes 449.
		if (formula.length() > 450) {
			formula = formula.substring(0, 449);
		}
		objs[8] = formula;
	}

	public void appendInFormula(int index, String formula) {
		Object[] objs = entrys.get(index);
		// Appends to the current text and then applies the same cut. If 449 characters are stored
		// and 10 more are appended, the result is 459, which is cut back to 449, so the new text
		// is lost.
		formula = objs[8] + formula;
		if (formula.length() > 450) {
			formula = formula.substring(0, 449);
		}
		objs[8] = formula;
	}

	public void setOutFormula(int index, String formula) {
		Object[] objs = entrys.get(index);
		if (formula.length() > 450) {
			formula = formula.substring(0, 449);
		}
		objs[9] = formula;
	}

	public void appendOutFormula(int index, String formula) {
		Object[] objs = entrys.get(index);
		formula = objs[9] + formula;
		if (formula.length() > 450) {
			formula = formula.substring(0, 449);
		}
		objs[9] = formula;
	}

	public void setBalanceFormula(int index, String formula) {
		Object objs[] = (Object[]) entrys.get(index);
		if (formula.length() > 450) {
			formula = formula.substring(0, 449);
		}
		objs[10] = formula;
	}

	public void appendBalanceFormula(int index, String formula) {
		Object[] objs = (Object[]) entrys.get(index);
		formula = objs[10] + formula;
		if (formula.length() > 450) {
			formula = formula.substring(0, 449);
		}
		objs[10] = formula;
	}

	/**
	 * rowIndex is a slot position from 0 to 14 inside the entry array, not a row number; no bounds
	 * or type check is done.
	 */
	public void setEntryValue(int index, int rowIndex, Object value) {
		Object objs[] = (Object[]) entrys.get(index);
		objs[rowIndex] = value;
	}

	/**
	 * 描述：数据批量插入数据库
	 */
	public void flushRptInfo(DBRoute route) {
		// This check runs before the size check, so entries created without a LocalRow are never
		// written on their own.
		if (!this.hasBill) {// 当期没有单据，不用写日志
			logger.info("CalOutRptHolder-当期没有单据不写报告");
			return;
		}
		if (entrys.size() > 0) {
			// Threshold parameter: when there are more entries than this, or when sync writing is
			// switched on, the holder is written directly rather than queued.
			Integer alg_rpt = CalDbParamServiceHelper.getInteger(CalDbParamConstant.MAX_COUNT_SYNC_WRITE_CALRPT);
			if (entrys.size() > alg_rpt || CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SYNC_WRITE_CALRPT)) {
				flushRptInfoToDB(route);
				return;
			}
			logger.info("CalOutRptHolder-开始push队列");
			MessagePublisher pub = MQFactory.get().createSimplePublisher(CalOutRptHolder.FI_REGION, CalOutRptHolder.CAL_RPT_QUEUE);
			try {
				// Publishes the holder itself, so every field, including entries and matrix
				// details, must be serializable.
				pub.publish(this);
			} catch (Exception e) {
				logger.info("CalOutRptHolder-push队列出现异常："+e.getClass().getName());
				logger.error("CalOutRptHolder flushRptInfo", e);
				// If publishing fails, the data is written directly and the exception is rethrown,
				// so the caller still sees the failure.
				flushRptInfoToDB(route);
				throw e;
			} finally {
				logger.info("CalOutRptHolder-结束push队列");
				// The publisher is closed on every path, including after the rethrow.
				pub.close();
			}
		}
	}

	/**
	 *  成本计算日志入库 描述：数据批量插入数据库
	 *  
	 *  根据 'calrpt_entry_write_mode' 参数决定分录存储方式：
	 *  - FILE: Parquet文件写入
	 *  - 其他: 分录写入数据库
	 */
	public void flushRptInfoToDB(DBRoute route) {
		logger.info("CalOutRptHolder:开始执行日志插入数据库，共" + entrys.size() + "条");
		// fnextseq records the next free sequence number; for example, 3 entries gives 4.
		this.rptHead[11] = entrys.size() + 1;

		// 兼容旧版较短的rptHead，补齐存储方式和文件ID
		if (rptHead.length < 27) {
			// New slots are set first and then overwritten by the copy, so only the slots past the
			// old length keep these defaults.
			Object[] newHead = new Object[27];
			newHead[24] = ENTRY_STORAGE_DB;
			newHead[25] = 0L;
			newHead[26] = " ";
			System.arraycopy(rptHead, 0, newHead, 0, rptHead.length);
			rptHead = newHead;
		}

		// 判断是否开启分录文件写入
		if (entrys != null && !entrys.isEmpty()) {
			// The parameter is read on each flush; only "FILE", in any case, selects Parquet, and
			// any other value or null selects the database.
			String writeMode = CalDbParamServiceHelper.getString("calrpt_entry_write_mode", null);
			if ("FILE".equalsIgnoreCase(writeMode)) {
				try {
					flushEntryToParquet(route, rptHead[1]);
				} catch (Exception e) {
					// Any failure in the Parquet path falls back to the relational write, which
					// resets the storage type and file id in the header.
					logger.error("CalOutRptHolder: 分录写入Parquet文件失败，降级为关系型数据库", e);
					flushEntryToDB(route);
				}
			} else {
				flushEntryToDB(route);
			}
		}

		// 方程组明细入库逻辑（每行一条，不需要特殊格式）
		if (matrixDtls != null && matrixDtls.size() > 0) {
			logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库开始");
			// Matrix details are batch-inserted whichever way the entries were stored.
			DB.executeBatch(route, INSERT_MATRIX_DTL_SQL, matrixDtls);
			logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库结束");
		}
	}

	/**
	 * 分录写入数据库
	 */
	private void flushEntryToDB(DBRoute route) {
		// 设置分录存储方式为关系表
		rptHead[24] = ENTRY_STORAGE_DB;
		// File id 0 marks that no data file belongs to this report.
		rptHead[25] = 0L;

		DB.execute(route, INSERT_RPTHEAD_SQL, rptHead);

		// The hint is built from the header's cost account and calculation time, and it is active
		// only for the entry batch; try-with-resources clears it afterwards.
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt",
				new ShardingHintContext.ShardingHintCondition[]{
						new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, rptHead[1]),
						new ShardingHintContext.ShardingHintCondition("fcaltime", FilterType.eq, rptHead[9])})) {
			ctx.set();
			DB.executeBatch(route, INSERT_RPTENTRY_SQL, entrys);
			logger.info("CalOutRptHolder:结束日志插入数据库");
		}
	}

	/**
	 * 分录写入Parquet文件
	 *
	 * @param route    数据库路由
	 * @param calcostaccountid 成本账户ID
	 * @throws IOException 文件操作异常
	 */
	private void flushEntryToParquet(DBRoute route, Object calcostaccountid) throws IOException {
		// Order matters: the file and its file record are created before the header, so the header
		// can hold the file id.
		logger.info("CalOutRptHolder:[Parquet] 开始写入分录到文件，共" + entrys.size() + "条");

		// 1. 构建文件路径：/cal/calculate/caloutrpt/{accountid}/
		String basePath = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_LOCAL_FILE_PATH, null);
		// A null or empty path parameter falls back to the default base path.
		if (basePath == null || basePath.isEmpty()) {
			basePath = "/cal/calculate/";
		}
		if (!basePath.endsWith("/")) {
			basePath = basePath + "/";
		}
		// For example, base "/data" and account 100 give "/data/caloutrpt/100/".
		String filePath = basePath + DATAFILE_TASKKEY_PREFIX + "/" + calcostaccountid + "/";

		// 2. 构建 FileInfoDTO
		Date now = TimeServiceHelper.now();
		// Date.getYear counts from 1900 and getMonth starts at 0. For year Y with month index 2,
		// this gives Y*100+3.
		Integer bizmonth = (now.getYear() + 1900) * 100 + now.getMonth() + 1;
		// The new id serves as the FileInfo id, the base of the file name and, later, the header's
		// fdatafileid.
		Long fileId = DBServiceHelper.genLongIds("cal_datafile", 1)[0];

		// bizkey is the cost domain key from slot 26, and taskkey is the calculation number from
		// slot 23.
		FileInfoDTO fileInfo = FileInfoDTO.builder()
				.id(fileId)
				.bizkey((String) rptHead[26])
				.filepath(filePath)
				.fileName(fileId + ".txt")
				.filetype("0")
				.storagetype("1")
				.isdelete("0")
				.taskkey((String) rptHead[23]) // 使用calNumber作为taskkey
				.descr("caloutrpt")
				.bizmonth(bizmonth)
				.build();

		// 3. 准备分录数据（需要将 Timestamp 转换为 String 以兼容 RowMeta）
		List<Object[]> parquetEntrys = convertEntrysForParquet(entrys);

		// 4. 写入 Parquet 文件
		FileHelper.write(parquetEntrys, fileInfo, ENTRY_ROW_META);

		// 5. 创建 FileInfo 记录
		FileInfoHelper.createFileInfo(fileInfo);

		// By this point the file has been written and its file record created; only the header
		// insert remains.
		logger.info("CalOutRptHolder:[Parquet] 分录文件写入完成，路径=" + filePath);

		// 6. 设置 rptHead 中的文件存储信息，写入单头（分录为空）
		rptHead[24] = ENTRY_STORAGE_FILE;
		// The header now points to the file, and no entry rows are inserted into the relational
		// entry table.
		rptHead[25] = fileInfo.getId();

		DB.execute(route, INSERT_RPTHEAD_SQL, rptHead);
		logger.info("CalOutRptHolder:[Parquet] 单头写入数据库完成");
	}

	/**
	 * 将分录数据转换为 Parquet 写入格式
	 * 主要处理日期字段（Timestamp -> String）
	 */
	private List<Object[]> convertEntrysForParquet(List<Object[]> originalEntrys) {
		// Each row is copied shallowly, so the original entries keep their Timestamps for the
		// database fallback. Dates become Timestamp.toString text and nulls become "", matching
		// the string fields of ENTRY_ROW_META.
		List<Object[]> result = new ArrayList<>(originalEntrys.size());
		for (Object[] entry : originalEntrys) {
			Object[] converted = new Object[entry.length];
			System.arraycopy(entry, 0, converted, 0, entry.length);

			// 转换 fbizdate (index 12) 和 fauditdate (index 13)
			// Timestamp -> String
			if (converted[12] instanceof Timestamp) {
				converted[12] = converted[12].toString();
			} else if (converted[12] == null) {
				converted[12] = "";
			}
			if (converted[13] instanceof Timestamp) {
				converted[13] = converted[13].toString();
			} else if (converted[13] == null) {
				converted[13] = "";
			}

			result.add(converted);
		}
		return result;
	}

	/**
	 * Returns the live array, so changes made by the caller alter what is flushed.
	 */
	public Object[] getRptHead() {
		return rptHead;
	}

	/**
	 * Arrays shorter than 27 slots are padded at flush time, while longer ones are used as they
	 * are.
	 */
	public void setRptHead(Object[] rptHead) {
		this.rptHead = rptHead;
	}

	public List<Object[]> getEntrys() {
		return entrys;
	}

	/**
	 * Replacing the list does not change size, so later createNew* calls continue the old sequence
	 * and index numbering.
	 */
	public void setEntrys(List<Object[]> entrys) {
		this.entrys = entrys;
	}

	public void setHasBill(boolean hasBill) {
		this.hasBill = hasBill;
	}

	/**
	 * The map travels with the holder when it is serialized; the flush methods do not write it.
	 */
	public Map<Integer, Boolean> getUpdateCostPriceMap() {
		return updateCostPriceMap;
	}

	public void setUpdateCostPriceMap(Map<Integer, Boolean> updateCostPriceMap) {
		this.updateCostPriceMap = updateCostPriceMap;
	}

	/**
	 * Writes the fdescribe slot of the entry at the given list index.
	 */
	public void setDescribe(int index, String describe) {
		Object[] objs = entrys.get(index);
		objs[14] = describe;
	}

	/**
	 * 添加一条方程组计算明细数据
	 * @param matrixDtl 明细数据数组
	 */
	public void addMatrixDtl(Object[] matrixDtl) {
		// The row is stored as given and must supply the 26 parameters of INSERT_MATRIX_DTL_SQL in
		// their order.
		matrixDtls.add(matrixDtl);
	}

	/**
	 * 获取方程组明细列表
	 * @return 方程组明细数据
	 */
	public List<Object[]> getMatrixDtls() {
		// Returns the live list, so rows added through it are also flushed.
		return matrixDtls;
	}

}
