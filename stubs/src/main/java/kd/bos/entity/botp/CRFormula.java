// Stand-in for the host API: a formula of a conversion rule.
package kd.bos.entity.botp;

public class CRFormula {
}
