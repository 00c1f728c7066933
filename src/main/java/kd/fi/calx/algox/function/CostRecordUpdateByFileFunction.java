/*
 * Turns one group of cost record entry rows into update data written to Parquet files instead of
 * the database, and emits result rows for entries that were not split-created. For each row,
 * reduce builds an 18-value entry array through createRecordUpdateObj. It also builds a 4-value
 * detail array per cost sub-element through createRecird_ElementUpdateObj, taking sub-element
 * amounts and unit costs from two JSON strings. After the loop it locks the data file record named
 * by params and writes the entry file, then the detail file. writeFile adds a file entry to that
 * record for each file written, and the record is saved last, while the lock is still held.
 */
package kd.fi.calx.algox.function;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.file.FileUtils;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.helper.FileInfoHelper;

public class CostRecordUpdateByFileFunction extends GroupReduceFunction {

	protected static Log log = LogFactory.getLog(CostRecordUpdateByFileFunction.class);
	private static final long serialVersionUID = 3934156157801826311L;
	/** Lock key of a data file record, followed by its id. */
	public static final String DATAFILE_LOCK_KEY = "calx_datafile#";
	
	private RowMeta rowMeta;
	private RowMeta resultMeta;
	//最终精确到成本价精度的10位
	private static final int priceprecision = 10;
	
	/**
	 * Supplies the data file record id, which is used for the lock key, the record load and each
	 * file's task key, and the directory the files are written to.
	 */
	private CalCulateOutParams params;
	
	public CostRecordUpdateByFileFunction(RowMeta rowMeta,RowMeta resultMeta, CalCulateOutParams params) {
		super();
		this.rowMeta = rowMeta;
		this.resultMeta = resultMeta;
		this.params = params;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		List<Object[]> recordUpdate_list = new ArrayList<Object[]>(16);
		List<Object[]> elementUpdate_list = new ArrayList<Object[]>(16);

		while (it.hasNext()) {
			RowX row = it.next();

			// 【核算流程，重要字段】
			Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
			Long headid = row.getLong(rowMeta.getFieldIndex("headid"));
			Long rptid = row.getLong(rowMeta.getFieldIndex("rptid"));
			String costdomainid = row.getString(rowMeta.getFieldIndex("costdomainid"));
			Boolean isSplitCreate = row.getBoolean(rowMeta.getFieldIndex("issplitcreate"));
			String billTypeNum = row.getString(rowMeta.getFieldIndex("billtypenum"));
			String calBillType = row.getString(rowMeta.getFieldIndex("calbilltype"));

			// Reduced to the last single character of the source list, for example " h, m ," gives
			// "M".
			String costpricesource = getLastCostPriceSrc(row.getString(rowMeta.getFieldIndex("costpricesource")));
			BigDecimal baseqty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
			// The unit costs sit at even positions 0 to 10 of this array, and the output rows
			// below read them from there.
			Object[] recordUpdateparams = createRecordUpdateObj(entryid, baseqty, row);
			recordUpdate_list.add(recordUpdateparams);
			String elementinfo = row.getString(rowMeta.getFieldIndex("elementinfo"));
			String elementunitinfo = row.getString(rowMeta.getFieldIndex("elementunitinfo"));
			// 将json字符串转换为Map
			Map<String, BigDecimal> costMap = null;
			Map<String, BigDecimal> unitCostMap = null;
			try {
				// elementinfo maps a sub-element id string to its amount. elementunitinfo holds
				// the matching unit cost under the id followed by "unitcost", so the unit cost for
				// "1001" is found under "1001unitcost".
				costMap = JSONUtils.cast(elementinfo, Map.class, new Class[] {String.class, BigDecimal.class });
				unitCostMap = JSONUtils.cast(elementunitinfo, Map.class, new Class[] {String.class, BigDecimal.class });
			} catch (IOException e) {
				throw new KDBizException(e.getMessage());
			}
			// 按成本子要素生成明细更新参数
			for (Map.Entry<String, BigDecimal> entry : costMap.entrySet()) {
				// Map keys have to be numeric ids, or Long.parseLong throws. A missing unit cost
				// arrives as null and is derived from amount / qty.
				Object[] elementUpdate_params = createRecird_ElementUpdateObj(entryid, baseqty,
						Long.parseLong(entry.getKey()), entry.getValue(), unitCostMap.get(entry.getKey() + "unitcost"));
				elementUpdate_list.add(elementUpdate_params);
				// 拆分生单的记录不输出结果行
				if (!isSplitCreate) {
					Long subelementId = (Long) elementUpdate_params[3];
					// One row per sub-element. It carries the entry-level unit costs from
					// recordUpdateparams, not the sub-element's own values, and the sub-element id
					// is the only value that differs between these rows.
					collector.collect(new RowX(new Object[] { entryid, headid, billTypeNum, rptid, costdomainid,
							recordUpdateparams[0], recordUpdateparams[2], recordUpdateparams[4],
							recordUpdateparams[6], recordUpdateparams[8],
							recordUpdateparams[10], subelementId, calBillType, costpricesource,
							true}));
				}
			}
			
			// A further entry-level row with all six costs zero and sub-element 0, emitted once
			// per entry after its sub-element rows.
			if (!isSplitCreate) {
				// 输出分录级结果行，成本字段置零，子要素为0
				collector.collect(new RowX(new Object[] { entryid, headid,
						billTypeNum, rptid, costdomainid, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO,
						0l, calBillType, costpricesource, true}));
			}
		}

		log.info("#################CostRecordUpdateByFileFunction—>recordUpdate_list.size:"+recordUpdate_list.size());
		log.info("#################CostRecordUpdateByFileFunction—>elementUpdate_list.size:"+elementUpdate_list.size());
		//将成本记录分录结果写入文件
		Long startTime = System.currentTimeMillis();
		
		// Loaded once, under a lock on the data file record, so that groups writing to the same
		// record take turns and no save drops the file entries another group added. Both writeFile
		// calls append file entries to it, and it is saved only after both files are written, so a
		// write failure leaves it unsaved.
		try (DLock dataFileLock = DLock.create(DATAFILE_LOCK_KEY + params.getDataFileId())) {
			dataFileLock.lock();
			DynamicObject dataFileInfo = BusinessDataServiceHelper.loadSingle(params.getDataFileId(), "calx_datafile");
			try {

				// The field order has to match the 18 positions returned by createRecordUpdateObj,
				// because rows are written by position.
				Field[] etnryResultFields = new Field[18];
				etnryResultFields[0] = new Field("unitactualcost",DataType.BigDecimalType);
				etnryResultFields[1] = new Field("actualcost",DataType.BigDecimalType);
				etnryResultFields[2] = new Field("unitmaterialcost",DataType.BigDecimalType);
				etnryResultFields[3] = new Field("materialCost",DataType.BigDecimalType);
				etnryResultFields[4] = new Field("unitfee",DataType.BigDecimalType);
				etnryResultFields[5] = new Field("fee",DataType.BigDecimalType);
				etnryResultFields[6] = new Field("unitprocesscost",DataType.BigDecimalType);
				etnryResultFields[7] = new Field("processcost",DataType.BigDecimalType);
				etnryResultFields[8] = new Field("unitmanufacturecost",DataType.BigDecimalType);
				etnryResultFields[9] = new Field("manufacturecost",DataType.BigDecimalType);
				etnryResultFields[10] = new Field("unitresource",DataType.BigDecimalType);
				etnryResultFields[11] = new Field("resource",DataType.BigDecimalType);
				etnryResultFields[12] = new Field("iscalculated",DataType.StringType);
				etnryResultFields[13] = new Field("costpricesource",DataType.StringType);
				etnryResultFields[14] = new Field("designatedcostStr",DataType.StringType);
				etnryResultFields[15] = new Field("interSettlePrice",DataType.BigDecimalType);
				etnryResultFields[16] = new Field("localSettleAmount",DataType.BigDecimalType);
				etnryResultFields[17] = new Field("recordId",DataType.LongType);
				RowMeta fileMeta = new RowMeta(etnryResultFields);
			
				// Entry rows go into a file entry of type "E". writeFile already wraps its
				// failures in a KDBizException, and this catch wraps the message again.
				writeFile(fileMeta,dataFileInfo,recordUpdate_list,"calculate_out_recordData_entry_wirte","E");
			} catch (Exception e) {
				log.error("CostRecordUpdateByFileFunction->elementUpdate_list erro", e);
				throw new KDBizException(e.getMessage());
			}
			Long endTime = System.currentTimeMillis();
			log.info("#################CostRecordUpdateByFileFunction—>更新COSTRECORDEntry分录："+recordUpdate_list.size()+"条,耗时"+(endTime-startTime)/1000 +"秒");
		
			// This timing covers the detail file and the save of the data file record.
			startTime = System.currentTimeMillis();
			try {
				// Matches the order unit cost, amount, entry id, sub-element id used by
				// createRecird_ElementUpdateObj.
				Field[] detailResultFields = new Field[4];
				detailResultFields[0] = new Field("unitactualcost",DataType.BigDecimalType);
			
				detailResultFields[1] = new Field("actualcost",DataType.BigDecimalType);
				detailResultFields[2] = new Field("recordId",DataType.LongType);
				detailResultFields[3] = new Field("elementId",DataType.LongType);
			
				RowMeta detailFileMeta = new RowMeta(detailResultFields);
			
				// Detail rows go into a file entry of type "F", on the same record as the entry
				// file.
				writeFile(detailFileMeta,dataFileInfo,elementUpdate_list,"calculate_out_recordData_Detail_wirte","F");
			} catch (Exception e) {
				log.error("CostRecordUpdateByFileFunction->elementUpdate_list erro", e);
				throw new KDBizException(e.getMessage());
			}
		
			// Runs inside the try-with-resources, so the lock is released only after the save.
			SaveServiceHelper.save(new DynamicObject[]{dataFileInfo});
			endTime = System.currentTimeMillis();
			log.info("#################CostRecordUpdateByFileFunction—>更新COSTRECORDEntry_Detail分录："+ elementUpdate_list.size() +"条,耗时"+(endTime-startTime)/1000 +"秒");
		}
	}

	/**
	 * 生成更新记录表的参数集合
	 * 
	 * @param recordId 成本记录分录ID
	 * @param qty 基本数量
	 * @param row 数据行
	 * @return
	 */
	private Object[] createRecordUpdateObj(Long recordId, BigDecimal qty, RowX row) {
		// Each unit cost that is null or zero is recomputed as amount / qty to 10 places, HALF_UP:
		// 100.00 / 3 = 33.3333333333. With a zero qty the unit cost is kept as read. That path
		// needs a non-null amount, or the division throws.
		BigDecimal actualcost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost"));
		BigDecimal materialCost = row.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
		BigDecimal fee = row.getBigDecimal(rowMeta.getFieldIndex("fee"));
		BigDecimal processcost = row.getBigDecimal(rowMeta.getFieldIndex("processcost"));
		BigDecimal manufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
		BigDecimal resource = row.getBigDecimal(rowMeta.getFieldIndex("resource"));

		BigDecimal unitactualcost = row.getBigDecimal(rowMeta.getFieldIndex("unitactualcost"));
		if((unitactualcost == null || unitactualcost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitactualcost = actualcost.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}
		
		BigDecimal unitmaterialcost = row.getBigDecimal(rowMeta.getFieldIndex("unitmaterialcost"));
		if((unitmaterialcost == null || unitmaterialcost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitmaterialcost = materialCost.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}
		
		BigDecimal unitfee = row.getBigDecimal(rowMeta.getFieldIndex("unitfee"));
		if((unitfee == null || unitfee.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitfee =  fee.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}
		
		BigDecimal unitprocesscost = row.getBigDecimal(rowMeta.getFieldIndex("unitprocesscost"));
		if((unitprocesscost == null || unitprocesscost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitprocesscost = processcost.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}
		
		BigDecimal unitmanufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("unitmanufacturecost"));
		if((unitmanufacturecost == null || unitmanufacturecost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitmanufacturecost = manufacturecost.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}
		
		BigDecimal unitresource = row.getBigDecimal(rowMeta.getFieldIndex("unitresource"));
		if((unitresource == null || unitresource.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitresource = resource.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}
		
		// Gives "1" or "0". The price source type below can override this value.
		boolean designatedcost = row.getBoolean(rowMeta.getFieldIndex("designatedcost"));
		String costpricesource = row.getString(rowMeta.getFieldIndex("costpricesource"));
		String designatedcostStr = "0";
		if (designatedcost) {
			designatedcostStr = "1";
		}
		String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));
		// Split-bill rows always get a blank source of one space and designated "0", whatever the
		// row's own flag says.
		if("splitbill".equals(costpricesourcetype)) {
			costpricesource = " ";
			designatedcostStr = "0"; 
		} else if (StringUtils.isNotEmpty(costpricesourcetype)) {
			String designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesourcetype);
			if("1".equals(designated)) {
				designatedcostStr = "1";
			}
			costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,costpricesourcetype);
		}
		
		// Both values are passed through unchanged into positions 15 and 16.
		BigDecimal interSettlePrice = row.getBigDecimal(rowMeta.getFieldIndex("intersettleprice"));
		BigDecimal localSettleAmount = row.getBigDecimal(rowMeta.getFieldIndex("localsettleamount"));
		
		return new Object[] { unitactualcost, actualcost, 
				unitmaterialcost, 
				materialCost, 
				unitfee,
				fee, 
				unitprocesscost,
				processcost, 
				unitmanufacturecost, 
				manufacturecost,
				unitresource,
				resource, 
				"1",// 更新后为已核算
				costpricesource, // 成本价来源
				designatedcostStr, // 是否指定成本
				interSettlePrice,
				localSettleAmount,
				recordId };
	}
	
	/**
	 * 生成成本明细表的参数集合
	 * 
	 * @param recordId 成本记录分录ID
	 * @param qty 基本数量
	 * @param elementId 成本子要素ID
	 * @param cost 成本金额
	 * @param unitCost 单位成本，为空或为0时按金额/数量计算
	 * @return
	 */
	private Object[] createRecird_ElementUpdateObj(Long recordId, BigDecimal qty, long elementId, BigDecimal cost,
			BigDecimal unitCost) {
		// With unitCost null, cost 10 and qty 4, the unit cost becomes 2.5000000000. With qty zero
		// the unit cost stays null or zero as passed.
		if ((unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
			unitCost = cost.divide(qty, priceprecision, RoundingMode.HALF_UP);
		}

		return new Object[] { unitCost, cost, 
				recordId,
				elementId};
	}
	
	
	/**
	 * 获取最后一个成本来源值
	 * 
	 * @param value
	 * @return
	 */
	public String getLastCostPriceSrc(String value) {
		// A null or blank value yields an empty string.
		if (value == null || StringUtils.isBlank(value)) {
			return "";
		}
		// Whitespace is removed and letters are upper-cased before the last code is taken.
		String upperStr = value.replaceAll("\\s+", "").toUpperCase();
		if (upperStr.endsWith(",")) {
			// A trailing comma is skipped: "A,B," gives "B". Without one the last character is
			// taken: "A,B" gives "B".
			return upperStr.substring(upperStr.length() - 2, upperStr.length() - 1);
		} else {
			return upperStr.substring(upperStr.length() - 1);
		}
	}
	
	/**
	 * Builds the file record. The id is a new global id and also names the file "<id>.txt".
	 * bizmonth is the year × 100 plus the month, from Date.getYear (years since 1900) and the
	 * zero-based Date.getMonth: 124 and 2 give 202403.
	 */
	private FileInfoDTO builderFileInfo(CalCulateOutParams params, RowMeta rowMeta, String filePath, String descr) {
		Long fileInfoId = DBServiceHelper.genGlobalLongId();
		String fileName = fileInfoId + ".txt";
		Date startDate = new Date();
		FileInfoDTO fileInfoDTO = new FileInfoDTO();
		fileInfoDTO.setId(fileInfoId);// 唯一ID
		fileInfoDTO.setBizkey(fileInfoId.toString());// 计算服务结果表唯一标识
		fileInfoDTO.setBizmonth((startDate.getYear() + 1900) * 100 + startDate.getMonth() + 1);
		fileInfoDTO.setCreatetime(new Date());
		fileInfoDTO.setFilepath(filePath);// 结果表存储路径
		fileInfoDTO.setFileName(fileName);// 结果表文件名
		fileInfoDTO.setFiletype("0");// 结果表类型-数据文件
		fileInfoDTO.setDescr(descr);// 结果表描述
		fileInfoDTO.setFilemeta(rowMeta.toString());// 结果表元数据
		fileInfoDTO.setStoragetype("1");// 结果表存储方式：文件存储
		// Links the file info to the data file record through the record id.
		fileInfoDTO.setTaskkey(params.getDataFileId().toString());// 任务id
		fileInfoDTO.setIsdelete("0");// 默认为0：未删除
		return fileInfoDTO;
	}

	private void writeFile(RowMeta rowMeta, DynamicObject dataFileInfo, List<Object[]> param_list, String descr, String filetype) {
		try {
			// Both files go to the same directory, params.getWriteCostRcrdELocpath(). The file
			// name comes from a new global id.
			FileInfoDTO fileInfoDTO = builderFileInfo(params, rowMeta, params.getWriteCostRcrdELocpath(), descr);
			// A file entry and the file info are added only when the write reports success. A
			// false result adds nothing and raises no error.
			if (FileUtils.writeFileAsParquet(fileInfoDTO, param_list, rowMeta)) {
				DynamicObject entry = dataFileInfo.getDynamicObjectCollection("entry").addNew();
			    entry.set("filetype", filetype);
			    // The directory and file name are joined directly, with no separator added. The
			    // remote and local paths are set to the same value.
			    entry.set("remotepath", fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
			    entry.set("localpath", fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
			    FileInfoHelper.createFileInfo(fileInfoDTO);
			}
		} catch (Exception e) {
			log.error("CostRecordUpdateByFileFunction->update_data_writefile_error", e);
			throw new KDBizException(e.getMessage());
		}
	}
}
