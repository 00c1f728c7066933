/*
 * Stores file records in the file table of the cal database route with plain SQL. It offers one
 * insert, one update by id, a bulk delete-flag update, and a select and a delete by task key.
 * Query results are mapped back to FileInfoDTO by FileInfoListHandler, and COLUMNS fixes the
 * column order shared by the insert and the select.
 */
package kd.fi.file.parquet.fileinfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 文件存储信息管理：新增、更新、删除、查询 t_file_info 中的文件记录。
 */
public class FileInfoManager {

    private static final String TABLE = "t_file_info";
    private static final DBRoute ROUTE = new DBRoute("cal");
    private static final String COLUMNS = "id, bizkey, filepath, filename, filetype, storagetype, isdelete, taskkey, descr, bizmonth, filemeta, createtime";

    /**
     * A DTO without an id gets a new global id, which is written back to it.
     */
    public void createFileInfo(FileInfoDTO dto) {
        // The id is written back into the caller's DTO, so the caller can read it after the
        // insert.
        if (dto.getId() == null) {
            dto.setId(DBServiceHelper.genGlobalLongId());
        }
        // createtime defaults to now only when the caller left it unset.
        if (dto.getCreatetime() == null) {
            dto.setCreatetime(new Date());
        }
        // The twelve placeholders follow COLUMNS, so the parameter array below must keep that same
        // order.
        String sql = "INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        DB.execute(ROUTE, sql, new Object[] { dto.getId(), dto.getBizkey(), dto.getFilepath(), dto.getFileName(),
                dto.getFiletype(), dto.getStoragetype(), dto.getIsdelete(), dto.getTaskkey(), dto.getDescr(),
                dto.getBizmonth(), dto.getFilemeta(), dto.getCreatetime() });
    }

    public void updateFileInfo(FileInfoDTO dto) {
        // Every column but id and createtime is overwritten, with null for fields left unset on
        // the DTO; the row is matched by id.
        String sql = "UPDATE " + TABLE + " SET bizkey = ?, filepath = ?, filename = ?, filetype = ?, storagetype = ?,"
                + " isdelete = ?, taskkey = ?, descr = ?, bizmonth = ?, filemeta = ? WHERE id = ?";
        DB.execute(ROUTE, sql, new Object[] { dto.getBizkey(), dto.getFilepath(), dto.getFileName(), dto.getFiletype(),
                dto.getStoragetype(), dto.getIsdelete(), dto.getTaskkey(), dto.getDescr(), dto.getBizmonth(),
                dto.getFilemeta(), dto.getId() });
    }

    public void deleteFileInfo(FileInfoQuery query) {
        // Removes every row with the query's task key, not just one.
        DB.execute(ROUTE, "DELETE FROM " + TABLE + " WHERE taskkey = ?", new Object[] { query.getTaskkey() });
    }

    public List<FileInfoDTO> queryFileInfoList(FileInfoQuery query) {
        // Ordering by id makes the list order, and hence getFileInfo's pick, repeatable.
        String sql = "SELECT " + COLUMNS + " FROM " + TABLE + " WHERE taskkey = ? ORDER BY id";
        return DB.query(ROUTE, sql, new Object[] { query.getTaskkey() }, new FileInfoListHandler());
    }

    /**
     * The first matching record, or null when there is none.
     */
    public FileInfoDTO getFileInfo(FileInfoQuery query) {
        List<FileInfoDTO> list = queryFileInfoList(query);
        // Among several records for a task key, the one with the smallest id is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    public void batchSetDeleteFlag(List<Long> ids, String deleteFlag) {
        // One parameter pair per id, flag first to match the placeholder order of the statement.
        List<Object[]> params = new ArrayList<>(ids.size());
        for (Long id : ids) {
            params.add(new Object[] { deleteFlag, id });
        }
        DB.executeBatch(ROUTE, "UPDATE " + TABLE + " SET isdelete = ? WHERE id = ?", params);
    }

    private static class FileInfoListHandler implements ResultSetHandler<List<FileInfoDTO>> {
        @Override
        public List<FileInfoDTO> handle(ResultSet rs) throws Exception {
            List<FileInfoDTO> result = new ArrayList<>();
            while (rs.next()) {
                FileInfoDTO dto = new FileInfoDTO();
                dto.setId(rs.getLong("id"));
                dto.setBizkey(rs.getString("bizkey"));
                dto.setFilepath(rs.getString("filepath"));
                dto.setFileName(rs.getString("filename"));
                dto.setFiletype(rs.getString("filetype"));
                dto.setStoragetype(rs.getString("storagetype"));
                dto.setIsdelete(rs.getString("isdelete"));
                dto.setTaskkey(rs.getString("taskkey"));
                dto.setDescr(rs.getString("descr"));
                // getInt yields 0 for SQL NULL, so wasNull is checked right after it to keep null
                // distinct from 0.
                int bizmonth = rs.getInt("bizmonth");
                dto.setBizmonth(rs.wasNull() ? null : bizmonth);
                dto.setFilemeta(rs.getString("filemeta"));
                dto.setCreatetime(rs.getTimestamp("createtime"));
                result.add(dto);
            }
            return result;
        }
    }
}
