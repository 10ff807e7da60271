/*
 * Represents one entity=value test used by the validator rules. It is parsed either from XML
 * condition elements or from a semicolon-separated attribute string, and is evaluated against a
 * map of entity values. It also keeps a static registry of alias rules keyed by alias name, filled
 * through initAliasRules and addAliasRules. MandatoryRule and ValueRule consult that registry
 * while parsing, so aliases must be registered before those rules are processed. For a condition
 * whose entity is an alias name, the create methods expand it into extra rules: each matching
 * alias target is parsed into conditions and merged with the rule's other conditions.
 */
package hu.ralsaria.engine.logic.validator;

import hu.ralsaria.engine.logic.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Condition {
    
    /**
     * An empty values list makes the condition a presence test for the entity; source is the text
     * returned by toString.
     */
    String entity;
    List<String> values;
    String source;
    /**
     * Static and shared by every rule parser; initAliasRules replaces it wholesale, and lookups
     * use condition entities as keys.
     */
    public static Map<String, List<AliasRule>> aliasRulesMap = new HashMap<>();
    
    @Override
    public String toString() {
        return source;
    }
    
    public Condition() {
        values=new ArrayList<>();
    }    
    
    public Condition(String source) {
        this();
        this.source=source;
    }
    
    /**
     * Collects every condition_value text in document order and rebuilds source as entity=v1,v2,
     * with commas only between values.
     */
    public static Condition parseCondition(Node n, XMLUtil u) throws TransformerException {
        Condition c = new Condition();
        String src = "";
        c.entity = u.getStringByXPath(n, "cnv:condition_entity/text()");
        src = src + c.entity + "=";
        NodeList values = u.getNodesByXPath(n, "cnv:condition_value");
        for (int i=0; i<values.getLength(); i++) {
            c.values.add(u.getStringByXPath(values.item(i), "text()"));
            src = src + c.values.get(i);
            if (i<values.getLength()-1) src = src + ",";
        }
        c.source = src;
        return c;
    }
    
    /**
     * Example: "a=x,y;b;;c=1=2" gives a with values [x, y], b as a presence test, skips the empty
     * segment, and logs and drops c=1=2 because it has three tokens.
     */
    public static List<Condition> parseConditions(String str) {
        String[] conds = str.split(";");
        List<Condition> cs = new ArrayList<>(conds.length);
        
        for (String cond:conds) {
            // Blank segments, such as one after a trailing ';', are skipped, but the entity and
            // values of kept segments are not trimmed.
            if (cond.trim().isEmpty()) continue;
            // String.split drops trailing empty strings, so "a=" yields one token and becomes a
            // presence test just like "a".
            String[] tokens = cond.split("=");
            Condition c = new Condition();
            switch (tokens.length) {
                case 1: break;
                case 2: c.values.addAll(Arrays.asList(tokens[1].split(","))); break;
                default:
                    java.util.logging.Logger.getLogger(Condition.class.getName()).log(Level.SEVERE, "Invalid condition attribute: " + cond);
                    continue;
            }
            c.entity = tokens[0];
            c.source = cond;
            cs.add(c);
        }
        
        return cs;
    }

    public boolean ok(Map<String, String> entities) {
        if (values.isEmpty()) {
            String entityVal = entities.get(entity);
            return (entityVal != null) && !entityVal.isEmpty();
        }
                
        // A missing entity looks up null, which is never among the values split from a string, so
        // the test then fails.
        return (values.contains(entities.get(entity)));
    }

    /**
     * For each alias rule under aliasKey whose from values all appear in conditionValues, the
     * method parses the rule's target into conditions. A target that names columnId yields no
     * rule. Otherwise each base condition is merged in. Example: from "A,B" with target "dir=N"
     * and base "dir=S" gives one rule with conditions dir=N,S.
     */
    public static Collection<ValueRule> createAliasValueRules(List<Condition> baseConditions, List<String> conditionValues, 
                                                              String aliasKey, Set<String> values, String columnId) {
        Collection<ValueRule> valueRules = new ArrayList<>();
        for (AliasRule aliasRule : aliasRulesMap.get(aliasKey)) {
            if (conditionValues.containsAll(aliasRule.getFrom())) {
                ValueRule valueRule = new ValueRule();
                List<Condition> conditions = parseConditions(aliasRule.getTo());
                // alias nem alkalmazhato ha a target stringben az aktualis attributum benne van
                if (!conditions.stream().anyMatch(condition -> condition.entity.equals(columnId))) {
                    for (Condition baseCondition: baseConditions) {
                        try{
                            // When the target already tests the base entity, the base values are
                            // appended and source is rebuilt so toString shows the merged list.
                            Condition conditionEqualsToBase = conditions.stream().filter(condition -> condition.entity.equals(baseCondition.entity)).findFirst().get();
                            conditionEqualsToBase.values.addAll(baseCondition.values);
		            conditionEqualsToBase.source = conditionEqualsToBase.entity + "=" + String.join(",", conditionEqualsToBase.values);
                        } catch (NoSuchElementException e) {
                            // No target condition has this entity, so the base condition object
                            // itself joins the list.
                            conditions.add(baseCondition);
                        }
                    }
                    valueRule.setConditions(conditions);
                    valueRule.setValues(values);
                    valueRules.add(valueRule);
                }
            }
        }
        return valueRules;
    }
    
    public static Collection<MandatoryRule> createAliasMandatoryRules(List<Condition> baseConditions, List<String> conditionValues, String aliasKey, String columnId) {
        Collection<MandatoryRule> mandatoryRules = new ArrayList<>();
        for (AliasRule aliasRule : aliasRulesMap.get(aliasKey)) {
            if (conditionValues.containsAll(aliasRule.getFrom())) {
                MandatoryRule mandatoryRule = new MandatoryRule();
                List<Condition> conditions = parseConditions(aliasRule.getTo());
                // alias nem alkalmazhato ha a target stringben az aktualis attributum benne van
                if (!conditions.stream().anyMatch(condition -> condition.entity.equals(columnId))) {
                    for (Condition baseCondition: baseConditions) {
                        try{
                            Condition conditionEqualsToBase = conditions.stream().filter(condition -> condition.entity.equals(baseCondition.entity)).findFirst().get();
                            conditionEqualsToBase.values.addAll(baseCondition.values);
                            conditionEqualsToBase.source = conditionEqualsToBase.entity + "=" + String.join(",", conditionEqualsToBase.values);
                        } catch (NoSuchElementException e) {
                            conditions.add(baseCondition);
                        }
                    }
                    mandatoryRule.conditions = conditions;
                    mandatoryRules.add(mandatoryRule);
                }
            }
        }
        return mandatoryRules;
    }
    
    /**
     * The from list holds alias values that must all be present among the alias condition's
     * values; to is a conditions string later parsed with parseConditions.
     */
    private static class AliasRule {
        private List<String> from;
        private String to;
        public AliasRule(String to, String from) {
            this.to = to;
            this.from = Arrays.asList(from.split(","));
        }
        List<String> getFrom() {
            return from;
        }
        String getTo() {
            return to;
        }
    }
    
    public static void initAliasRules() {
        aliasRulesMap = new HashMap<>();
    }
    
    public static void addAliasRules(String aliasName, NodeList aliasRules) {
        List<AliasRule> rules = new ArrayList<>();
        for (int j = 0; j < aliasRules.getLength(); j++) {
            Node aliasRule = aliasRules.item(j);
            Attr toAttr = (Attr) aliasRule.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "to");
            Attr fromAttr = (Attr) aliasRule.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "from");
            if (toAttr != null && fromAttr != null) {
                rules.add(new AliasRule(toAttr.getNodeValue(), fromAttr.getNodeValue()));
            }
        }
        // This replaces any earlier list under the same alias name; rule elements lacking either
        // namespaced attribute are left out.
        aliasRulesMap.put(aliasName, rules);
    }
    
    
}
