/*
 * Stores and reads price calculation parameters as JSON arrays whose positions follow a
 * comma-separated key list, normally ALL_CAL_PARAM_KEY. getParamValue rebuilds a RowMeta from that
 * key list to find a field's index and declared type, then widens the JSON number to the declared
 * type. Several arrays can be joined with "##". Their pricetype ("0" inner-org settlement, "1"
 * profit price) decides which list a row or caller receives. setLocalSettleAmount then uses the
 * stored profit-price values to derive a row's inter-settlement price and local settlement amount
 * from its actual cost.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.calx.algox.accounttype.LocalRow;

public class CostRecCalParamHelper {

    /**
     * 全部取价参数的属性标识
     */
    private static final String ALL_CAL_PARAM_KEY = "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype";

    /**
     * Built once when the class loads. The data type given here for each known key drives the
     * conversions in getParamValue.
     */
    private static Map<String, Field> keyFieldMap = getStringFieldMap();

    /**
     * 序列化参数值数组成字符串
     */
    public static String serParamValues2Str(List<Object> paramValues) {
        String paramValuesStr = SerializationUtils.toJsonString(paramValues);
        return paramValuesStr;
    }

    /**
     * 字符串转化为参数值数组
     */
    public static List<Object> fromStr2ParamValues(String paramValuesStr) {
        // A blank string or one without '[' yields an empty list, so every getParamValue call on
        // it returns null.
        if(StringUtils.isEmpty(paramValuesStr) || !paramValuesStr.contains("[")) {
            return  new ArrayList<>(0);
        }
        List<Object> paramValues = SerializationUtils.fromJsonString(paramValuesStr,List.class);
        return paramValues;
    }

    /**
     * 是否内部交易结算价
     * @param profitPriceCalParamValues
     * @return
     */
    public static boolean isInnerOrgSettlePrice(String calParamKey, List<Object> profitPriceCalParamValues) {
        // Under ALL_CAL_PARAM_KEY, pricetype sits at index 2. Value "0" marks inner-org settlement
        // and "1" marks profit price.
        String priceType = (String)getParamValue(calParamKey, profitPriceCalParamValues, "pricetype");
        return "0".equals(priceType);
    }

    /**
     * 是否利润价
     * @param profitPriceCalParamValues
     * @return
     */
    public static boolean isProfitPrice(String calParamKey, List<Object> profitPriceCalParamValues) {
        String priceType = (String)getParamValue(calParamKey, profitPriceCalParamValues, "pricetype");
        return "1".equals(priceType);
    }

    /**
     * 获取指定属性的值
     * @param paramKey 以逗号分隔的参数属性标识
     * @param paramValuesList 参数值数组
     * @param fieldKey 要获取的属性标识
     * @param <T>
     * @return 属性值，取不到时为null
     */
    public static <T> T getParamValue(String paramKey, List<Object> paramValuesList, String fieldKey) {
        T value;
        if(paramValuesList.isEmpty()) {
            return null;
        }
        // The RowMeta is rebuilt on every call. An index counts only keys known to keyFieldMap, so
        // unknown keys are dropped and later indices shift; under ALL_CAL_PARAM_KEY, failentryid
        // is at index 14.
        RowMeta rowMeta = createRowMeta(paramKey);
        Field field = rowMeta.getField(fieldKey, false);
        int fieldIndex = rowMeta.getFieldIndex(fieldKey, false);
        // A negative index, or a value list too short to reach the field, yields null.
        if(fieldIndex > paramValuesList.size() - 1 || fieldIndex < 0) {
            return null;
        }
        Object paramValue = paramValuesList.get(fieldIndex);
        DataType fieldType = field.getDataType();
        // JSON numbers are widened to the declared type. Example: currency stored as Integer 5
        // becomes Long 5, ratio Integer 10 becomes BigDecimal 10, failtype given as a Long becomes
        // an Integer, and a Long on a date field is read as epoch milliseconds. Anything else is
        // returned as is.
        if(fieldType instanceof LongType && paramValue instanceof Integer) {
            value = (T)Long.valueOf(((Integer) paramValue).intValue());
        }else if(fieldType instanceof IntegerType && paramValue instanceof Long) {
            value = (T)Integer.valueOf(((Long) paramValue).intValue());
        }else if(fieldType instanceof BigDecimalType && paramValue instanceof Integer) {
            value = (T)new BigDecimal(((Integer)paramValue).intValue());
        }else if(fieldType instanceof BigDecimalType && paramValue instanceof Long) {
            value = (T)new BigDecimal(((Long)paramValue).longValue());
        }else if ((fieldType instanceof DateType || fieldType instanceof TimestampType)
                && paramValue instanceof Long) {
            value = (T)new Date(((Long) paramValue).longValue());
        }
        else {
            value = (T)paramValue;
        }
        return value;
    }

    private static RowMeta createRowMeta(String paramKey) {
        String[] paramKeys = paramKey.split(",");
        List<Field> fields = new ArrayList(16);
        for(String key : paramKeys) {
            // Empty names from doubled commas are skipped and take no index.
            if(StringUtils.isEmpty(key)) {
                continue;
            }
            Field curField = keyFieldMap.get(key);
            if(curField != null) {
                fields.add(curField);
            }
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        return rowMeta;
    }

    private static Map<String, Field> getStringFieldMap() {
        Map<String, Field> keyFieldMap = new HashMap<>(16);
        keyFieldMap.put("isvirtual", new Field("isvirtual", DataType.BooleanType));
        keyFieldMap.put("intercompany", new Field("intercompany", DataType.BooleanType));
        keyFieldMap.put("pricetype", new Field("pricetype", DataType.StringType));
        keyFieldMap.put("settlepricesrc", new Field("settlepricesrc", DataType.StringType));
        keyFieldMap.put("ratio", new Field("ratio", DataType.BigDecimalType));
        keyFieldMap.put("fixedprice", new Field("fixedprice", DataType.BigDecimalType));
        keyFieldMap.put("currency", new Field("currency", DataType.LongType));
        keyFieldMap.put("unit", new Field("unit", DataType.LongType));
        keyFieldMap.put("addPrice", new Field("addPrice", DataType.BigDecimalType));
        keyFieldMap.put("addtaxandprice", new Field("addtaxandprice", DataType.BigDecimalType));
        keyFieldMap.put("costpricesource", new Field("costpricesource", DataType.StringType));
        keyFieldMap.put("ismaterialcost", new Field("ismaterialcost", DataType.BooleanType));
        keyFieldMap.put("isintersettle", new Field("isintersettle", DataType.BooleanType));
        keyFieldMap.put("failheadid", new Field("failheadid", DataType.LongType));
        keyFieldMap.put("failentryid", new Field("failentryid", DataType.LongType));
        keyFieldMap.put("failtype", new Field("failtype", DataType.IntegerType));
        return keyFieldMap;
    }

    public static void setCalParamValueStr(LocalRow row, String calParamValueStr) {
        // ALL_CAL_PARAM_KEY does contain "settlepricesrc", so only a blank string returns early
        // here.
        if(StringUtils.isEmpty(calParamValueStr) || !ALL_CAL_PARAM_KEY.contains("settlepricesrc")) {
            return;
        }
        // Each "##" segment is one JSON array read in ALL_CAL_PARAM_KEY order. When two segments
        // share a price type, the later one replaces the earlier on the row.
        String[] calParamValueStrArray = calParamValueStr.split("##");
        for(String item : calParamValueStrArray) {
            if(StringUtils.isEmpty(item)) {
                continue;
            }
            List<Object> priceParamValues =  CostRecCalParamHelper.fromStr2ParamValues(item);
            String calParamkey = ALL_CAL_PARAM_KEY;
            if(CostRecCalParamHelper.isInnerOrgSettlePrice(calParamkey, priceParamValues)) {
                row.setInnerOrgSetPriceCalParamValues(priceParamValues);
            }
            if(CostRecCalParamHelper.isProfitPrice(calParamkey, priceParamValues)) {
                row.setProfitPriceCalParamValues(priceParamValues);
            }
        }
    }

    /**
     * Returns the last segment whose pricetype is "0", or an empty list. A string such as "[..]##"
     * splits into a single element and so also gives an empty list, because this branch needs more
     * than one element.
     */
    public static List<Object> getParamOrgValuesList(String calparamkey, String calparamstr) {
        List<Object> paramOrgValuesList = new ArrayList<Object>(16);
        if (!kd.bos.util.StringUtils.isEmpty(calparamstr)) {
            if (calparamstr.contains("##")) {
                String[] calparamstrAlls = calparamstr.split("##");
                if (calparamstrAlls != null && calparamstrAlls.length > 1) {
                    for (String calparamstrAll : calparamstrAlls) {
                        if (!kd.bos.util.StringUtils.isEmpty(calparamstrAll)) {
                            List<Object> priceParamValues = fromStr2ParamValues(calparamstrAll);
                            if (isInnerOrgSettlePrice(calparamkey, priceParamValues)) {
                                paramOrgValuesList = priceParamValues;
                            }
                        }
                    }
                }
            }else {
                List<Object> priceParamValues = fromStr2ParamValues(calparamstr);
                if (isInnerOrgSettlePrice(calparamkey, priceParamValues)) {
                    paramOrgValuesList = priceParamValues;
                }
            }
        }
        return paramOrgValuesList;
    }

    /**
     * Same search as getParamOrgValuesList but for pricetype "1", the profit-price segment.
     */
    public static List<Object> getParamProValuesList(String calparamkey, String calparamstr) {
        List<Object> paramProValuesList = new ArrayList<Object>(16);
        if (!kd.bos.util.StringUtils.isEmpty(calparamstr)) {
            if (calparamstr.contains("##")) {
                String[] calparamstrAlls = calparamstr.split("##");
                if (calparamstrAlls != null && calparamstrAlls.length > 1) {
                    for (String calparamstrAll : calparamstrAlls) {
                        if (!kd.bos.util.StringUtils.isEmpty(calparamstrAll)) {
                            List<Object> priceParamValues = fromStr2ParamValues(calparamstrAll);
                            if (isProfitPrice(calparamkey, priceParamValues)) {
                                paramProValuesList = priceParamValues;
                            }
                        }
                    }
                }
            }else {
                List<Object> priceParamValues = fromStr2ParamValues(calparamstr);
                if (isProfitPrice(calparamkey, priceParamValues)) {
                    paramProValuesList = priceParamValues;
                }
            }
        }
        return paramProValuesList;
    }


    /**
     * 结算价来源是否为acp
     */
    public static boolean isAcpSettleprice(String calParamKey, List<Object> profitPriceCalParamValues) {
        // Under ALL_CAL_PARAM_KEY, settlepricesrc sits at index 3.
        String settlepricesrc = (String)getParamValue(calParamKey, profitPriceCalParamValues, "settlepricesrc");
        return "acp".equals(settlepricesrc);
    }
    /**
     * Runs only when profit price values exist and failentryid is null or 0. A missing
     * isintersettle counts as false. The amounts are set
     * only for a profit price with source "acp", isintersettle true and bill type "OUT".
     */
    public static void setLocalSettleAmount(LocalRow row) {
        List<Object> profitPriceCalParamValues =  row.getProfitPriceCalParamValues();
        if(null==profitPriceCalParamValues || profitPriceCalParamValues.size()<=0) {
            return ;
        }
        // The Long cast holds because failentryid is declared LongType and getParamValue widens an
        // Integer. The comparison with 0 unboxes, after the null check has guarded it.
        Long failentryid = (Long)getParamValue(ALL_CAL_PARAM_KEY, profitPriceCalParamValues, "failentryid");
        if(null==failentryid || failentryid==0) {
            BigDecimal addRatio = (BigDecimal)getParamValue(ALL_CAL_PARAM_KEY, profitPriceCalParamValues, "ratio");
            if(null==addRatio) {
                addRatio=BigDecimal.ZERO;
            }
            BigDecimal addFixedPrice = (BigDecimal)getParamValue(ALL_CAL_PARAM_KEY, profitPriceCalParamValues, "fixedprice");
            if(null==addFixedPrice) {
                addFixedPrice=BigDecimal.ZERO;
            }
            boolean isintersettle = Boolean.TRUE.equals((Boolean)getParamValue(ALL_CAL_PARAM_KEY, profitPriceCalParamValues, "isintersettle"));
            boolean isProfitPrice = CostRecCalParamHelper.isProfitPrice(ALL_CAL_PARAM_KEY, profitPriceCalParamValues);
            boolean isAcpSettleprice = CostRecCalParamHelper.isAcpSettleprice(ALL_CAL_PARAM_KEY, profitPriceCalParamValues);
            if(isProfitPrice && isAcpSettleprice && isintersettle && "OUT".equals(row.getCalbilltype())) {
                // 以实际成本作为结算价计算基数
                BigDecimal srctTempCost = row.getActualCost();
                BigDecimal srctTempUnitCost = BigDecimal.ZERO;
                BigDecimal baseqty=row.getBaseqty();
                if(null==baseqty) {
                    baseqty=BigDecimal.ZERO;
                }
                // A zero or missing base quantity leaves the unit cost at 0, so the price reduces
                // to the fixed price and the amount to 0.
                if(baseqty.compareTo(BigDecimal.ZERO)!=0) {
                    srctTempUnitCost = srctTempCost.divide(baseqty,10, RoundingMode.HALF_UP);
                }
                // Price = unitCost × (1 + ratio/100) + fixedPrice, scaled to 10 places. Example:
                // actual cost 100 over quantity 4 gives 25; ratio 10 gives 25 × 1.1 = 27.5; fixed
                // price 2 gives 29.5.
                BigDecimal innerSettlePrice = srctTempUnitCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP).add(addFixedPrice);
                // The amount is quantity × price rounded half-up to the row's amount precision.
                // Continuing the example with precision 2: 4 × 29.5 = 118.00.
                BigDecimal innerSettleAmt = baseqty.multiply(innerSettlePrice).setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
                row.setInterSettlePrice(innerSettlePrice);
                row.setLocalSettleAmount(innerSettleAmt);
            }
        }
    }

}
