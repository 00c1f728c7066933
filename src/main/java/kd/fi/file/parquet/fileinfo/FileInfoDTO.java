/*
 * Plain data holder for one file record that mirrors the columns of the file table. A fluent
 * Builder covers every field except filemeta and createtime, which are set through their setters.
 */
package kd.fi.file.parquet.fileinfo;

import java.util.Date;

/**
 * 文件存储信息：一条记录对应一个数据文件，由 {@link FileInfoManager} 保存在 t_file_info 表中。
 */
public class FileInfoDTO {
    /**
     * May be left null; FileInfoManager.createFileInfo then assigns a global id and writes it back
     * here.
     */
    private Long id;
    private String bizkey;
    private String filepath;
    /**
     * Stored in and read from the column filename.
     */
    private String fileName;
    private String filetype;
    private String storagetype;
    /**
     * Delete flag text, changed in bulk by FileInfoManager.batchSetDeleteFlag; the values it takes
     * are up to the caller.
     */
    private String isdelete;
    /**
     * The only field that FileInfoManager's queries and deletes filter on.
     */
    private String taskkey;
    private String descr;
    /**
     * Nullable: a SQL NULL column is read back as null, not 0.
     */
    private Integer bizmonth;
    private String filemeta;
    /**
     * Filled with the current time on insert when null; updateFileInfo never changes it.
     */
    private Date createtime;

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizkey() {
        return bizkey;
    }

    public void setBizkey(String bizkey) {
        this.bizkey = bizkey;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getIsdelete() {
        return isdelete;
    }

    public void setIsdelete(String isdelete) {
        this.isdelete = isdelete;
    }

    public String getTaskkey() {
        return taskkey;
    }

    public void setTaskkey(String taskkey) {
        this.taskkey = taskkey;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public Integer getBizmonth() {
        return bizmonth;
    }

    public void setBizmonth(Integer bizmonth) {
        this.bizmonth = bizmonth;
    }

    public String getFilemeta() {
        return filemeta;
    }

    public void setFilemeta(String filemeta) {
        this.filemeta = filemeta;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    /**
     * Every call sets a field on the single instance the builder holds and returns the builder.
     * build hands out that same instance, so calling the builder again after build still changes
     * the returned object.
     */
    public static class Builder {
        private final FileInfoDTO dto = new FileInfoDTO();

        public Builder id(Long id) {
            dto.setId(id);
            return this;
        }

        public Builder bizkey(String bizkey) {
            dto.setBizkey(bizkey);
            return this;
        }

        public Builder filepath(String filepath) {
            dto.setFilepath(filepath);
            return this;
        }

        public Builder fileName(String fileName) {
            dto.setFileName(fileName);
            return this;
        }

        public Builder filetype(String filetype) {
            dto.setFiletype(filetype);
            return this;
        }

        public Builder storagetype(String storagetype) {
            dto.setStoragetype(storagetype);
            return this;
        }

        public Builder isdelete(String isdelete) {
            dto.setIsdelete(isdelete);
            return this;
        }

        public Builder taskkey(String taskkey) {
            dto.setTaskkey(taskkey);
            return this;
        }

        public Builder descr(String descr) {
            dto.setDescr(descr);
            return this;
        }

        public Builder bizmonth(Integer bizmonth) {
            dto.setBizmonth(bizmonth);
            return this;
        }

        public FileInfoDTO build() {
            return dto;
        }
    }
}
