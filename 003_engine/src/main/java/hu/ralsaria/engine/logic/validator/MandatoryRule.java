/*
 * Describes a set of conditions under which something is required. processNodes turns each rule
 * element's conditions attribute into one rule, followed by alias-derived rules for each condition
 * whose entity names a registered alias. ok reports whether every condition holds.
 */
package hu.ralsaria.engine.logic.validator;

import hu.ralsaria.engine.logic.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MandatoryRule {

    List<Condition> conditions;

    public MandatoryRule() {
        conditions = new ArrayList<>();
    }

    public static List<MandatoryRule> processNodes(NodeList rules, XMLUtil util, String columnId) throws XPathExpressionException {
        List<MandatoryRule> ret = new ArrayList<>();

        for (int i = 0; i < rules.getLength(); i++) {
            Node rulenode = rules.item(i);
            MandatoryRule m = new MandatoryRule();

            Attr attr = (Attr) rulenode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "conditions");
            if (attr != null) {
                m.conditions.addAll(Condition.parseConditions(attr.getNodeValue()));
            }

            ret.add(m);
            for (Condition condition : m.conditions) {
                if (Condition.aliasRulesMap.containsKey(condition.entity)) {
                    // Condition does not override equals, so this excludes only this exact object
                    // and keeps every other condition as the base for the alias rules.
                    List<Condition> baseConditions = m.conditions.stream().filter(e -> !e.equals(condition)).collect(Collectors.toList());
                    ret.addAll(Condition.createAliasMandatoryRules(baseConditions, condition.values, condition.entity, columnId));
                }
            }
        }

        return ret;
    }

    /**
     * An empty condition list makes allMatch return true, so such a rule always applies.
     */
    public boolean ok(Map<String,String> entities) {
        return conditions.stream().allMatch(c -> c.ok(entities));
    }

    @Override
    public String toString() {
        String ret = "IF ";
        for (Condition c:conditions) {
            ret = ret + "[ " + c.toString() + " ] ";
        }
        return ret;
    }


}
