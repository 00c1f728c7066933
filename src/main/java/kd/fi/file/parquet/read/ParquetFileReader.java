package kd.fi.file.parquet.read;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.fi.file.parquet.helper.FileHelper;

/**
 * Parquet 文件读取入口。
 * <p>
 * 支持返回 DataSet 或 Input 两种类型，适用于 Algo 管道场景。
 * <p>
 * 使用示例：
 * <pre>
 * RowMeta rowMeta = ...;
 * // 返回 DataSet
 * DataSet ds = ParquetFileReader.readAsDataSet("03dv/file.parquet", rowMeta);
 * // 返回 Input
 * Input input = ParquetFileReader.readAsInput("03dv/file.parquet", rowMeta);
 * </pre>
 */
public class ParquetFileReader {

    /**
     * 以 DataSet 形式读取 Parquet 文件。
     *
     * @param filepath 源文件路径
     * @param rowMeta 目标行元数据，传 null 则根据 Parquet schema 自动创建
     * @return DataSet
     */
    public static DataSet readAsDataSet(String filepath, RowMeta rowMeta) {
        // Only the local path is passed and the remote path is null. The file is not opened here
        // but when the Algo creates the iterator.
        ParquetFileInput input = new ParquetFileInput(null,filepath, rowMeta);
        Algo algo = Algo.create(FileHelper.class.getName());
        return algo.createDataSet(new Input[]{input});
    }

    /**
     * 以 Input 形式读取 Parquet 文件（行迭代器延迟创建），可用于继续链式 Algo 处理。
     *
     * @param filepath 源文件路径
     * @param rowMeta 目标行元数据
     * @return Input 对象
     */
    public static Input readAsInput(String filepath, RowMeta rowMeta) {
        // Nothing is read until createIterator is called. A null rowMeta makes getRowMeta derive
        // one from the file's schema.
        return new ParquetFileInput(null,filepath, rowMeta);
    }
}
