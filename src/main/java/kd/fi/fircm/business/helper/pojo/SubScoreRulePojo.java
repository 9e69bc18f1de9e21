/*
 * Holds one sub-score result: a BigDecimal score, its level as a DynamicObject and the names of
 * the rules behind it. The constructor and setters store the given objects by reference without
 * copying, so changes the caller makes to the list stay visible here. toString joins all three
 * fields, printing the level through DynamicObject's own toString.
 */
package kd.fi.fircm.business.helper.pojo;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SubScoreRulePojo {
    private BigDecimal subscore;
    private DynamicObject subLevel;
    private List<String> subScoreRuleNames;

    public SubScoreRulePojo() {
    }

    /**
     * Any argument may be null; no checks are made.
     */
    public SubScoreRulePojo(BigDecimal subscore, DynamicObject subLevel, List<String> subScoreRuleNames) {
        this.subscore = subscore;
        this.subLevel = subLevel;
        this.subScoreRuleNames = subScoreRuleNames;
    }

    public BigDecimal getSubscore() {
        return subscore;
    }

    public void setSubscore(BigDecimal subscore) {
        this.subscore = subscore;
    }

    public DynamicObject getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(DynamicObject subLevel) {
        this.subLevel = subLevel;
    }

    public List<String> getSubScoreRuleNames() {
        return subScoreRuleNames;
    }

    public void setSubScoreRuleNames(List<String> subScoreRuleNames) {
        this.subScoreRuleNames = subScoreRuleNames;
    }

    @Override
    public String toString() {
        return "SubScoreRulePojo{" +
                "subscore=" + subscore +
                ", subLevel=" + subLevel +
                ", subScoreRuleNames=" + subScoreRuleNames +
                '}';
    }
}
