/*
 * Collects the string keys used to read calculation parameters, one constant per stored key; each
 * value is its constant's name in lower case, and the constants are kept in ASCII order of name.
 */
package kd.fi.calx.algox.constant;

/**
 * 核算参数（cal_dbparam，表 t_cal_dbparam 的 fkey）的参数键。
 */
public class CalDbParamConstant {

    /**
     * These are compile-time String constants, so Java inlines them into calling classes; a
     * changed value here reaches a caller only after that caller is recompiled.
     */
    public static final String ACCOUNTGROUP_NEWMODEL = "accountgroup_newmodel";
    /**
     * Batch-size keys are spelled both as _batchsize and as _batch_size (see
     * STDCOST_DIFF_BATCH_SIZE), so refer to a key through its constant rather than building it
     * from a pattern.
     */
    public static final String BALUPDATE_BATCHSIZE = "balupdate_batchsize";
    public static final String BIG_GROUP_BATCHSIZE = "big_group_batchsize";
    public static final String CALCMOVE_ORDER_MODEL = "calcmove_order_model";
    public static final String CALCULATEOUT_MODEL = "calculateout_model";
    public static final String CALCULATEOUT_PARALLEL_COUNT = "calculateout_parallel_count";
    public static final String CALC_MODEL = "calc_model";
    public static final String CALINTIME_DEAL_NEG_PRICE = "calintime_deal_neg_price";
    public static final String CALX_IS_DEBUG = "calx_is_debug";
    /**
     * Keys starting with calx_ form one block, and the cal_ keys sort after it because '_' comes
     * after 'X' in ASCII.
     */
    public static final String CALX_MOD_VAL = "calx_mod_val";
    public static final String CALX_OUTFILTERS_SIZE = "calx_outfilters_size";
    public static final String CALX_TASK_TYPE = "calx_task_type";
    public static final String CALX_UPDATE_BAL_THREAD_COUNT = "calx_update_bal_thread_count";
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";
    public static final String CAL_LOCAL_FILE_PATH = "cal_local_file_path";
    public static final String CAL_SERVER_FILE_PATH = "cal_server_file_path";
    public static final String CHARGE_OFFED_MERGE_AGAIN = "charge_offed_merge_again";
    public static final String COSTRECORDUPDATE_BATCHSIZE = "costrecordupdate_batchsize";
    public static final String COST_UPDATE_NOTICE_BATCHSIZE = "cost_update_notice_batchsize";
    public static final String COST_UPDATE_NOTICE_OPENDETAIL_COUNT = "cost_update_notice_opendetail_count";
    public static final String DAILY_BAL = "daily_bal";
    public static final String DATA_FROM_FILE = "data_from_file";
    /**
     * Both the diffalloc_ and diff_alloc_ prefixes occur, which is why DIFF_ALLOC_DIMS_ISMAT sorts
     * after DIFFBILL_DETAIL_JSON_OPTIMIZE.
     */
    public static final String DIFFALLOC_DELETEBILL_BATCHSIZE = "diffalloc_deletebill_batchsize";
    public static final String DIFFALLOC_IS_DEBUG = "diffalloc_is_debug";
    public static final String DIFFALLOC_TASK_RETRY_MAXCOUNT = "diffalloc_task_retry_maxcount";
    public static final String DIFFALLOC_TASK_TYPE = "diffalloc_task_type";
    /**
     * The stored key is all lower case even though the constant name is not, so pass the constant
     * itself when reading the parameter.
     */
    public static final String DIFFALLOC_THRow_EXCEPTION = "diffalloc_throw_exception";
    public static final String DIFFBILL_DETAIL_JSON_OPTIMIZE = "diffbill_detail_json_optimize";
    public static final String DIFF_ALLOC_DIMS_ISMAT = "diff_alloc_dims_ismat";
    public static final String EQUATION_DIMS = "equation_dims";
    public static final String IGNORE_SAMECOSTDOMAIN = "ignore_samecostdomain";
    /**
     * The isdo_ keys form one block, and IS_CONTINUE follows all of them because '_' sorts after
     * 'D' in ASCII.
     */
    public static final String ISDO_DEALTAILDIFF = "isdo_dealtaildiff";
    public static final String ISDO_DELETE_LOCALFILE = "isdo_delete_localfile";
    public static final String ISDO_DIFFALLOC_BY_OUTBILL = "isdo_diffalloc_by_outbill";
    public static final String ISDO_DIFFALLOC_BY_TASK = "isdo_diffalloc_by_task";
    public static final String ISDO_DOWNLOAD_SERVERFILE = "isdo_download_serverfile";
    public static final String ISDO_FINAL_ADJUSTMENT = "isdo_final_adjustment";
    public static final String ISDO_REWORK_CIRCLE_ADJUSTDIFF = "isdo_rework_circle_adjustdiff";
    public static final String ISDO_STANDCOSTADJUST = "isdo_standcostadjust";
    public static final String IS_CONTINUE = "is_continue";
    /**
     * The MATRIX_ keys share one prefix; insert new keys in ASCII order so that groups like this
     * stay together.
     */
    public static final String MATRIX_DISTINCT = "matrix_distinct";
    public static final String MATRIX_SAMEVAR_USE_BEGININ = "matrix_samevar_use_beginin";
    public static final String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";
    public static final String MAX_COUNT_SYNC_WRITE_CALRPT = "max_count_sync_write_calrpt";
    public static final String QUERY_IN_SPRITSIZE = "query_in_spritsize";
    public static final String REPLACE_GROUP_SRC = "replace_group_src";
    public static final String SAVE_BAL_RECORD = "save_bal_record";
    public static final String STAY_CONNECTED = "stay_connected";
    public static final String STDCOST_DIFF_BATCH_SIZE = "stdcost_diff_batch_size";
    public static final String SYNC_WRITE_CALRPT = "sync_write_calrpt";
    public static final String UPDATE_CR_COSTUPDATETIME = "update_cr_costupdatetime";

}
