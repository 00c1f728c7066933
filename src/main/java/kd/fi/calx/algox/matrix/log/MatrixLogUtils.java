/*
 * Logs, at info level, how one sub-element's matrix is built and solved. Before solving it logs
 * the domain ids, index lists, opening, in, out and transfer figures and every coefficient row;
 * after solving it logs the result vector, domain prices and any error message. Whether to log is
 * decided once in the constructor from the param cache and the matrix's domain ids, so both log
 * methods return at once when logging is off. Every line carries a prefix with the sub-element id,
 * so lines from different matrices can be told apart.
 */
package kd.fi.calx.algox.matrix.log;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.obj.MatrixInfo;

/**
 * 矩阵计算日志：参数 matrix_log 开启时输出方程组的构成与求解结果。
 * 参数 matrix_domainid_log 有值时，只输出包含该成本域的矩阵。
 */
public class MatrixLogUtils {

    private static final Log logger = LogFactory.getLog(MatrixLogUtils.class);

    private final MatrixInfo matrixInfo;

    /**
     * Fixed at construction; later changes to the cache or to the matrix's domain list do not
     * affect it.
     */
    private final boolean needLog;

    public MatrixLogUtils(CommonInfo commonInfo, MatrixInfo matrixInfo) {
        this.matrixInfo = matrixInfo;
        this.needLog = isNeedLog(commonInfo, matrixInfo);
    }

    /**
     * 解方程前输出系数矩阵与常数项，以及构成系数的数量金额
     */
    public void logBeforeResolve() {
        if (!needLog) {
            return;
        }
        String prefix = getPrefix();
        logger.info(prefix + "domainIds==>{}", matrixInfo.getDomainIds());
        logger.info(prefix + "noOutPutIndex==>{}, noInPutIndex==>{}", matrixInfo.getNoOutPutIndex(), matrixInfo.getNoInPutIndex());
        logger.info(prefix + "beginQtys==>{}, beginCosts==>{}", matrixInfo.getBeginQtys(), matrixInfo.getBeginCosts());
        logger.info(prefix + "inQtys==>{}, fixedInCosts==>{}", matrixInfo.getInQtys(), matrixInfo.getFixedInCosts());
        logger.info(prefix + "outQtys==>{}, fixedOutQtys==>{}, fixedOutCosts==>{}", matrixInfo.getOutQtys(),
                matrixInfo.getFixedOutQtys(), matrixInfo.getFixedOutCosts());
        logger.info(prefix + "transInQtys==>{}, transOutQtys==>{}, destDomainTransOutQtyMap==>{}", matrixInfo.getTransInQtys(),
                matrixInfo.getTransOutQtys(), matrixInfo.getDestDomainTransOutQtyMap());
        // Each coefficient row gets its own line, tagged with its index, so a large matrix is not
        // packed into one message.
        BigDecimal[][] variableCoef = matrixInfo.getVariableCoef();
        if (variableCoef != null) {
            for (int i = 0; i < variableCoef.length; i++) {
                logger.info(prefix + "variableCoef[" + i + "]==>{}", Arrays.toString(variableCoef[i]));
            }
        }
        BigDecimal[] constantCoef = matrixInfo.getConstantCoef();
        // A null constant vector is logged as null.
        logger.info(prefix + "constantCoef==>{}", constantCoef == null ? null : Arrays.toString(constantCoef));
    }

    /**
     * 解方程后输出求解结果、各成本域单价及异常信息
     */
    public void logDetailInfo() {
        if (!needLog) {
            return;
        }
        String prefix = getPrefix();
        BigDecimal[] resolveResult = matrixInfo.getResolveResult();
        logger.info(prefix + "resolveResult==>{}", resolveResult == null ? null : Arrays.toString(resolveResult));
        Map<String, BigDecimal> domainPriceMap = matrixInfo.getDomainPriceMap();
        logger.info(prefix + "domainPriceMap==>{}", domainPriceMap);
        // The error message line is written only when a message is present.
        if (StringUtils.isNotEmpty(matrixInfo.getExMsg())) {
            logger.info(prefix + "exMsg==>{}", matrixInfo.getExMsg());
        }
    }

    private String getPrefix() {
        return "MatrixLogUtils-subelementId:" + matrixInfo.getSubelementId() + "-";
    }

    /**
     * Logging needs matrix_log on. When matrix_domainid_log holds a domain id, only matrices that
     * contain that domain are logged.
     */
    private boolean isNeedLog(CommonInfo commonInfo, MatrixInfo matrixInfo) {
        Boolean matrixLog = (Boolean) commonInfo.getParamCache().getParamValue("matrix_log");
        if (matrixLog == null || !matrixLog) {
            return false;
        }
        String logDomainId = (String) commonInfo.getParamCache().getParamValue("matrix_domainid_log");
        if (StringUtils.isEmpty(logDomainId)) {
            return true;
        }
        List<String> domainIds = matrixInfo.getDomainIds();
        // When a domain filter is set, a matrix without a domain list is never logged.
        return domainIds != null && domainIds.contains(logDomainId);
    }
}
