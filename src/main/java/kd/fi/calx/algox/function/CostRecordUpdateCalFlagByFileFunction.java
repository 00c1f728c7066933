/*
 * Writes the entry ids of each reduced group to a Parquet file with a calculated flag of "1", and
 * records that file as a new entry on the calx_datafile record named by the params. The reduce
 * method collects the pairs, then takes a distributed lock keyed on the data file id and loads
 * that record. Next, writeFile builds the file metadata through builderFileInfo, writes the file,
 * adds the entry and registers the metadata. The record is saved before the lock is released.
 * Nothing is passed to the collector; write failures are logged and rethrown as KDBizException.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.file.FileUtils;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.helper.FileInfoHelper;

/**
 * 获取要更新的分录数据并写入文件
 */
public class CostRecordUpdateCalFlagByFileFunction extends GroupReduceFunction {
	protected static Log log = LogFactory.getLog(CostRecordUpdateFunction.class);
	private static final long serialVersionUID = 3934156157801826311L;
	private RowMeta rowMeta;
	private CalCulateOutParams params;

	public CostRecordUpdateCalFlagByFileFunction(RowMeta rowMeta,CalCulateOutParams param) {
		this.rowMeta = rowMeta;
		params =param;
	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		List<Object[]> recordUpdate_list = new ArrayList<Object[]>(16);
		while (it.hasNext()) {
			RowX row = it.next();
			Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
			row.getBoolean(rowMeta.getFieldIndex("iscalculated"));
			// Each pair follows the column order of the meta built below: the string flag first,
			// then entryid. Every row gets "1" whatever its own iscalculated value.
			Object[] recordUpdateparams = new Object[] { "1", entryid };
			recordUpdate_list.add(recordUpdateparams);
		}
		// The data file record is loaded, given the new entry and saved under the lock that
		// CostRecordUpdateByFileFunction takes too, so no save drops the file entries of another
		// writer.
		try (DLock dataFileLock = DLock.create(CostRecordUpdateByFileFunction.DATAFILE_LOCK_KEY + params.getDataFileId())) {
			// The lock stays held until the try-with-resources closes it, so the load, the new
			// entry and the save at the end all happen under it.
			dataFileLock.lock();
			// 写入文件
			DynamicObject dataFileInfo = BusinessDataServiceHelper.loadSingle(params.getDataFileId(), "calx_datafile");
			// The timing covers only the file write, because endTime is taken before the save. The
			// logged seconds use integer division, so a write under one second shows 0.
			Long startTime = System.currentTimeMillis();
			try {
				Field[] resultFields = new Field[2];
				resultFields[0] = new Field("iscalculated", DataType.StringType);
				resultFields[1] = new Field("entryid", DataType.LongType);
				RowMeta recordUpdateMeta = new RowMeta(resultFields);
				this.writeFile(recordUpdateMeta, dataFileInfo, recordUpdate_list);
			} catch (Exception e) {
				log.error("CostRecordUpdateFunction->elementUpdate_list erro", e);
				throw new KDBizException(e.getMessage());
			}

			Long endTime = System.currentTimeMillis();
			SaveServiceHelper.save(new DynamicObject[] { dataFileInfo });
			log.info("#################CostRecordUpdateCalFlagFunction—>更新COSTRECORDEntry分录："
					+ recordUpdate_list.size() + "条,耗时" + (endTime - startTime) / 1000 + "秒");
			log.info("#################CostRecordUpdateCalFlagFunction—>更新COSTRECORDEntry分录当前批次耗时："
					+ (endTime - startTime) / 1000 + "秒");
		}
	}
	
	private FileInfoDTO builderFileInfo(CalCulateOutParams params, RowMeta rowMeta, String filePath) {
		// The one generated id serves as record id, biz key and file name, for example id 123
		// gives "123.txt".
		Long fileInfoId = DBServiceHelper.genGlobalLongId();
		String fileName = fileInfoId + ".txt";
		Date startDate= new Date();
		FileInfoDTO fileInfoDTO = new FileInfoDTO();
		fileInfoDTO.setId(fileInfoId);
		fileInfoDTO.setBizkey(fileInfoId.toString());
		// Date.getYear counts years since 1900 and getMonth is zero-based, so the value is turned
		// into year * 100 + month, such as 202501.
		fileInfoDTO.setBizmonth((startDate.getYear()+1900)*100+startDate.getMonth()+1);
		fileInfoDTO.setCreatetime(new Date());
		fileInfoDTO.setFilepath(filePath);
		fileInfoDTO.setFileName(fileName);
		fileInfoDTO.setFiletype("0");
		fileInfoDTO.setDescr("calculate_out_recordData_wirte");
		fileInfoDTO.setFilemeta(rowMeta.toString());
		fileInfoDTO.setStoragetype("1");
		// The task key links the file metadata back to the data file record whose entry points at
		// this file.
		fileInfoDTO.setTaskkey(params.getDataFileId().toString());
		fileInfoDTO.setIsdelete("0");
		return fileInfoDTO;
	}

	private void writeFile(RowMeta rowMeta, DynamicObject dataFileInfo, List<Object[]> param_list) {
		try {
			FileInfoDTO fileInfoDTO = builderFileInfo(params, rowMeta, params.getWriteCostRcrdELocpath());
			// An entry is added and metadata registered only when the write returns true; on false
			// nothing is added and no error is raised.
			if (FileUtils.writeFileAsParquet(fileInfoDTO, param_list, rowMeta)) {
				DynamicObject entry = dataFileInfo.getDynamicObjectCollection("entry").addNew();
				entry.set("filetype", "D");
				// The path joins directory and name by plain concatenation with no separator
				// added, and the same value is used as both remote and local path.
				entry.set("remotepath", fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
				entry.set("localpath", fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
				// 元数据信息
				FileInfoHelper.createFileInfo(fileInfoDTO);
			}
		} catch (Exception e) {
			// Failures here become KDBizException with only the message, and the catch in reduce
			// wraps them once more.
			log.error("CostRecordUpdateByFileFunction->update_data_writefile_error", e);
			throw new KDBizException(e.getMessage());
		}
	}

}
