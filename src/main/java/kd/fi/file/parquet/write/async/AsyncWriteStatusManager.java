/*
 * Keeps one status row per asynchronous write in t_file_async_status on the "cal" route.
 * createStatus fills in the id, status "0", zero retries and both timestamps before inserting.
 * updateStatus records a new status and error and counts one more retry. queryFailedStatus reads
 * back rows in status "3" that are still under a retry limit and turns each row map into a DTO.
 */
package kd.fi.file.parquet.write.async;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * 异步写入状态管理
 * 提供新增、更新、查询等相关操作
 *
 */
public class AsyncWriteStatusManager {

	private static final String TABLE = "t_file_async_status";
	private static final DBRoute ROUTE = new DBRoute("cal");

	/**
	 * Any id, status, retry count or times the caller set are overwritten, and afterwards the
	 * passed DTO holds the generated id; the caller supplies only bizid, bizentity, fields, optype
	 * and errmsg.
	 */
	public void createStatus(AsyncWriteStatusDTO dto) {
		dto.setId(UUID.randomUUID().toString());
		dto.setStatus("0");
		dto.setRetrytimes(0);
		dto.setCreatetime(new Date());
		// createtime and updatetime are separate Date objects, so they can differ by a
		// millisecond.
		dto.setUpdatetime(new Date());

		String sql = "INSERT INTO " + TABLE
				+ " (id, bizid, bizentity, fields, optype, status, retrytimes, errmsg, createtime, updatetime)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		DB.execute(ROUTE, sql, new Object[] { dto.getId(), dto.getBizid(), dto.getBizentity(), dto.getFields(),
				dto.getOptype(), dto.getStatus(), dto.getRetrytimes(), dto.getErrmsg(), dto.getCreatetime(),
				dto.getUpdatetime() });
	}

	/**
	 * Each call adds one to retrytimes whatever the new status is, so a row updated twice after
	 * creation has retrytimes 2.
	 */
	public void updateStatus(String id, String status, String errMsg) {
		String sql = "UPDATE " + TABLE
				+ " SET status = ?, errmsg = ?, retrytimes = retrytimes + 1, updatetime = ? WHERE id = ?";
		DB.execute(ROUTE, sql, new Object[] { status, errMsg, new Date(), id });
	}

	/**
	 * With maxRetry 3, status-"3" rows at retrytimes 0, 1 or 2 are returned and a row at 3 is
	 * skipped; maxRetry 0 or below matches nothing.
	 */
	public List<AsyncWriteStatusDTO> queryFailedStatus(int maxRetry) {
		String sql = "SELECT id, bizid, bizentity, fields, optype, status, retrytimes, errmsg, "
				+ "createtime, updatetime FROM " + TABLE
				+ " WHERE status = '3' AND retrytimes < ?";
		List<Map<String, Object>> rows = DB.query(ROUTE, sql, new Object[] { maxRetry }, new MapListResultSetHandler());
		List<AsyncWriteStatusDTO> result = new ArrayList<>(16);
		for (Map<String, Object> row : rows) {
			result.add(mapToDTO(row));
		}
		return result;
	}

	/**
	 * Looks values up by the names in the SELECT list, since the map keys are column labels; a
	 * missing key gives null.
	 */
	AsyncWriteStatusDTO mapToDTO(Map<String, Object> row) {
		AsyncWriteStatusDTO dto = new AsyncWriteStatusDTO();
		dto.setId((String) row.get("id"));
		dto.setBizid((String) row.get("bizid"));
		dto.setBizentity((String) row.get("bizentity"));
		dto.setFields((String) row.get("fields"));
		dto.setOptype((String) row.get("optype"));
		dto.setStatus((String) row.get("status"));
		Object retryObj = row.get("retrytimes");
		// The driver may return any numeric type, so the value goes through Number; null becomes
		// 0.
		dto.setRetrytimes(retryObj == null ? 0 : ((Number) retryObj).intValue());
		dto.setErrmsg((String) row.get("errmsg"));
		dto.setCreatetime((Date) row.get("createtime"));
		dto.setUpdatetime((Date) row.get("updatetime"));
		return dto;
	}

	/**
	 * Copies each row into a map from column label to value, in result order, with columns counted
	 * from 1 as JDBC requires.
	 */
	private static class MapListResultSetHandler implements ResultSetHandler<List<Map<String, Object>>> {
		@Override
		public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSetMetaData meta = rs.getMetaData();
			int colCount = meta.getColumnCount();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= colCount; i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

}
