/*
 * Carries the task key filter that FileInfoManager binds into its select and delete statements;
 * the Builder writes the field directly, as the class has no setter.
 */
package kd.fi.file.parquet.fileinfo;

/**
 * 文件存储信息查询条件，目前按任务标识（taskkey）查询。
 */
public class FileInfoQuery {
    private String taskkey;

    public static Builder builder() {
        return new Builder();
    }

    public String getTaskkey() {
        return taskkey;
    }

    public static class Builder {
        private final FileInfoQuery query = new FileInfoQuery();

        public Builder taskkey(String taskkey) {
            query.taskkey = taskkey;
            return this;
        }

        public FileInfoQuery build() {
            return query;
        }
    }
}
