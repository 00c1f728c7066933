/*
 * Queries an entity in which one sub-entry is stored as a JSON column, the sub-entry path plus
 * "_json", and expands that sub-entry into ordinary typed columns. queryDataSetX rewrites the
 * select list: it drops the sub-entry fields, adds the JSON column and id, and builds a result row
 * meta from the queried columns plus sub-entry fields typed from entity metadata.
 * JsonEntryFillFunction then fills the rows during a group reduce. queryJsonSubEntryDataSet runs
 * this inside an AlgoX session, commits it, reads the output back as a DataSet and applies any
 * ordering.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class JsonEntryServiceHelper {

    private static final Log logger = LogFactory.getLog(JsonEntryServiceHelper.class);

    private static final String SUBENTRYJSON_FLAG = "_json";

    /**
     * Returns null when jsonSubEntry or selectFields is empty.
     */
    public static DataSetX queryDataSetX(String algoKey, JobSession session, String entityName, String selectFields, String jsonSubEntry, QFilter[] filters,
        String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return null;
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }
        List<String> subEntryFields = new ArrayList<>(16);
        String[] ss = selectFields.split(",");
        StringBuilder newSelectSb = new StringBuilder();
        boolean isContainIdField = false;
        for (int i = 0; i < ss.length; i++) {
            String field = ss[i].trim();
            String asField = " ";
            // Aliases are detected in four casings; the alias is cut from the upper-cased text, so
            // "entryentity.sub.qty as myQty" gives field "entryentity.sub.qty" and alias "MYQTY".
            if (field.contains(" as ") || field.contains(" As ") || field.contains(" aS ") || field.contains(" AS ")) {
                asField = field.toUpperCase();
                asField = asField.split(" AS ")[1];
                field = field.split(" ")[0];
            }

            // Any field whose text contains the sub-entry path is read from JSON instead of the
            // query, and only its alias is kept.
            if (field.contains(jsonSubEntry)) {
                subEntryFields.add(asField);
            } else {
                if (field.equals("id")) {
                    isContainIdField = true;
                }
                if (newSelectSb.length() > 0) {
                    newSelectSb.append(",");
                }
                newSelectSb.append(field);
                newSelectSb.append(" as ");
                newSelectSb.append(asField);
            }
        }
        String jsonFieldName = jsonSubEntry + SUBENTRYJSON_FLAG;
        newSelectSb.append(",").append(jsonFieldName);
        String newSelect = newSelectSb.toString();
        // id is prepended when it is not already selected under the plain name "id", so it is
        // always part of the query.
        if (!isContainIdField) {
            newSelect = "id,"+newSelect;
        }
        DataSetX srcDataSetX = session.fromInput(new OrmInput(algoKey, entityName, newSelect, filters));
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> resultFieldsList = new ArrayList<>(16);
        // The result columns are the queried columns minus the JSON column, followed by the
        // sub-entry fields in select order.
        for (Field field : srcDataSetX.getRowMeta().getFields()) {
            if (!field.getName().equals(jsonFieldName)) {
                resultFieldsList.add(field);
            }
        }

        IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dt, jsonSubEntry);
        if (jsonEntryType != null) {
            addJsonSubEntryFields(jsonSubEntry, subEntryFields, resultFieldsList, jsonEntryType);
        }

        RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[] {}));
        srcDataSetX = srcDataSetX.reduceGroup(new JsonEntryFillFunction(jsonSubEntry, resultRowMeta, subEntryFields, jsonFieldName));
        return srcDataSetX;
    }
    /**
     * 查询带jsonsubentry的数据，对jsonsubentryd的id进行解析，具体信息从json中获取
     * selectFields格式，entityname.subentry.field as xx
     */
    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields, String jsonSubEntry, QFilter[] filters,
        String orderBys) {
        // With no sub-entry given, this is a plain query.
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }
        String jsonFieldName = "entryentity." + jsonSubEntry + SUBENTRYJSON_FLAG;

        JobSession session = AlgoX.createSession(algoKey + "jsonQuery");
        /* 1、把json子字段替换为jsonentry，读取出来 */
        DataSetX srcDataSetX = queryDataSetX(algoKey, session, entityName, selectFields, jsonSubEntry, filters, orderBys);
        String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();
        /* 2、从json替换到真实子分录 */

        DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
        String resultId = resultSetOutput.getId();
        srcDataSetX.output(resultSetOutput);
        long start = System.currentTimeMillis();
        logger.info("JsonEntryTransfer:start:{}", start);
        // Blocks for up to one hour; the output can be read by resultId only after the commit.
        session.commit(1, TimeUnit.HOURS);
        logger.info("JsonEntryTransfer:end:{}", (System.currentTimeMillis() - start));
        DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
        // Ordering is applied after reading back; a blank orderBys is ignored and the string is
        // split on commas.
        if (orderBys != null && StringUtils.isNotEmpty(orderBys.trim())) {
            resultDataSet = resultDataSet.orderBy(orderBys.split(","));
        }
        return resultDataSet;
    }

    private static void addJsonSubEntryFields(String jsonSubEntry, List<String> subEntryFields, List<Field> resultFieldsList, IDataEntityType jsonEntryType) {
        DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
        int index = 0;
        for (String subEntryField : subEntryFields) {
            // The "jsonSubEntry." prefix is stripped from the alias to find the property. Basedata
            // and DynamicObject properties become Long columns holding ids, and any other type
            // adds no column.
            String field = subEntryField.replace(jsonSubEntry + ".", "");
            IDataEntityProperty dp = (IDataEntityProperty) jsonEntryFields.get(field);
            Object type = dp.getPropertyType();
            if (type.equals(String.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.StringType));
            } else if (type.equals(BigDecimal.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.BigDecimalType));
            } else if (type.equals(Integer.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.IntegerType));
            } else if (type.equals(Long.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(Double.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DoubleType));
            } else if (type.equals(Date.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DateType));
            } else if (type.equals(BasedataEntityType.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(DynamicObject.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            }
        }
    }

    
    /**
     * Walks the dotted path, stepping into the item type of each collection property; a segment
     * that is not a collection leaves the type unchanged. The type reached at the last segment is
     * returned.
     */
    private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
        String[] ss = jsonSubEntry.split("\\.");
        IDataEntityType tmpDt = dt;
        for (int i=0;i<ss.length;i++) {
            IDataEntityProperty dp = (IDataEntityProperty) tmpDt.getProperties().get(ss[i]);
            if (dp instanceof ICollectionProperty) {
                ICollectionProperty dcp = (ICollectionProperty) dp;
                tmpDt = dcp.getItemType();
            }
            //已经最后一级了
            if (i ==ss.length-1) {
                return tmpDt;
            }
        }
        return null;
    }
}
