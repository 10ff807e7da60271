/*
 * Restricts a column's value to an allowed set while the rule's conditions hold. processNodes
 * builds one rule per element from the namespaced conditions and values attributes, then appends
 * alias-derived rules built by Condition. ok checks the conditions and, only if all hold, tests
 * the value against the set.
 */
package hu.ralsaria.engine.logic.validator;

import hu.ralsaria.engine.logic.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueRule {

    private Set<String> values;
    private List<Condition> conditions;
    
    private String src;

    public ValueRule() {
        values = new HashSet<>();
        conditions = new ArrayList<>();
    }

    /**
     * Returns true as soon as any condition fails, since the rule then does not apply. Otherwise
     * the value must be in values, so an empty set rejects every value.
     */
    public boolean ok(String value, Map<String, String> entities) {
        
        String es = "";
        for (Map.Entry<String,String> e:entities.entrySet()) es+= "[" + e.getKey() + " - " + e.getValue() + "] ";
        java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, "Checking rule: "+toString()+" entities: " + es);
        
        for (Condition c:conditions) {
            if (!c.ok(entities)) {
                java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, c.toString() +" => false");
                return true;
            }
            else java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, c.toString() +" => true");
        }
        
        java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, "has value " + value+": "+values.contains(value));
        
        return values.contains(value);
    }

    @Override
    public String toString() {
        String ret = "IF ";
        for (Condition c:conditions) {
            ret = ret + "[ " + c.toString() + " ] ";
        }
        ret += "IN {";
        
        for (String v:values) { ret += v + ","; }
        ret += "}";
        
        return ret;
    }
    
    

    public static List<ValueRule> processNodes(NodeList rules, XMLUtil util, String columnId) throws XPathExpressionException {
        List<ValueRule> valueRules = new ArrayList<>();
        for (int i = 0; i < rules.getLength(); i++) {
            Node ruleNode = rules.item(i);
            ValueRule valueRule = new ValueRule();

            Attr attr = (Attr) ruleNode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "conditions");
            if (attr != null) {
                valueRule.conditions.addAll(Condition.parseConditions(attr.getNodeValue()));
            }

            attr = (Attr) ruleNode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "values");
            if (attr != null) {
                // Values are split on commas without trimming, so "a, b" stores " b" with its
                // leading space.
                valueRule.values.addAll(Arrays.asList(attr.getNodeValue().split(",")));
            }
            
            valueRules.add(valueRule);
            
            java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, "Parsed value rule: " + valueRule.toString());
            // Alias expansion runs after the base rule is added, so derived rules follow it in the
            // list. Each derived rule receives this rule's values set itself, so they all share
            // one set.
            for (Condition condition : valueRule.conditions) {
                if (Condition.aliasRulesMap.containsKey(condition.entity)) {
                    // Every condition except this alias one becomes the base merged into each
                    // alias target.
                    List<Condition> baseConditions = valueRule.conditions.stream().filter(e -> !e.equals(condition)).collect(Collectors.toList());
                    // Alias targets that test columnId itself produce no rule.
                    valueRules.addAll(Condition.createAliasValueRules(baseConditions, condition.values, condition.entity, valueRule.values, columnId));
                }
            }
        }

        return valueRules;
    }

    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> values) {
        this.values = values;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Condition calls this while assembling alias-derived rules, and the list is stored as given.
     */
    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
