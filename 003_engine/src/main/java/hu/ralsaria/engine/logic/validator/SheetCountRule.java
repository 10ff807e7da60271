/*
 * Limits how many rows of the listed types may appear when the rule's conditions hold.
 * processNodes reads conditions, types, allowed counts and a maximum from namespaced attributes of
 * each rule element. ok first checks the conditions and, only if all hold, sums the caller's
 * per-type counts. It then tests that sum against the maximum and the allowed-count set.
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

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SheetCountRule {
    List<Condition> conditions;

    /**
     * types names the keys summed from the caller's count map, counts holds the exact sums
     * allowed, and max, when set, is an inclusive upper bound on that sum.
     */
    private Set<String> types;
    private Set<Integer> counts;
    private Integer max;

    public SheetCountRule() {
        conditions = new ArrayList<>();
        types = new HashSet<>();
        counts = new HashSet<>();
        
        max = null;
    }

    public static List<SheetCountRule> processNodes(NodeList rules, XMLUtil util) throws XPathExpressionException {
        List<SheetCountRule> ret = new ArrayList<>();

        for (int i = 0; i < rules.getLength(); i++) {
            Node rulenode = rules.item(i);
            SheetCountRule m = new SheetCountRule();

            Attr attr = (Attr) rulenode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "conditions");
            if (attr != null) {
                m.conditions.addAll(Condition.parseConditions(attr.getNodeValue()));
            }

            attr = (Attr) rulenode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "types");
            if (attr != null) {
                m.types.addAll(Arrays.asList(attr.getNodeValue().split(",")));
            }

            attr = (Attr) rulenode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "counts");
            if (attr != null) {
                // Entries that Integer.parseInt rejects, including ones with surrounding spaces,
                // are skipped, so "1, 2" keeps only 1.
                for (String cnt:Arrays.asList(attr.getNodeValue().split(","))) {
                    try {
                        m.counts.add(Integer.parseInt(cnt));
                    } catch (NumberFormatException e) {
                        // just ignore
                    }
                }
            }

            attr = (Attr) rulenode.getAttributes().
                    getNamedItemNS("http://www.ralsaria.hu/datexconverter", "max");
            if (attr != null) {
                try {
                    m.max = Integer.parseInt(attr.getNodeValue());
                } catch (NumberFormatException e) {
                    // just ignore
                }
            }

            // A rule with neither a valid max nor any valid count would accept every sum, so it is
            // not kept.
            if (m.max != null || (m.counts != null && !m.counts.isEmpty())) {
                ret.add(m);
            }            
        }
        return ret;
    }

    public boolean ok(Map<String, String> entities, Map<String, Integer> counts) {
        
        String es = "";
        for (Map.Entry<String,String> e:entities.entrySet()) es+= "[" + e.getKey() + " - " + e.getValue() + "] ";
        java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, "Checking rule: "+toString()+" entities: " + es);
        
        // A failing condition means the rule does not apply, so the method reports success rather
        // than failure.
        for (Condition c:conditions) {
            if (!c.ok(entities)) {
                java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, c.toString() +" => false");
                return true;
            }
            else java.util.logging.Logger.getLogger(ValueRule.class.getName()).log(Level.INFO, c.toString() +" => true");
        }
        
        int sum = 0;
        // Types missing from the map add nothing. Example: types A,B with counts A=2 and no B give
        // a sum of 2.
        for (String type:types) {
            Integer cnt = counts.get(type);
            if (cnt != null) sum+=cnt;
        }
        boolean ok = true;
        // When both limits are set, both must pass. With max 4 and counts {1,3}, a sum of 3
        // passes, 2 fails the set and 5 fails the maximum.
        if (max != null) {
            ok = max >= sum;
            java.util.logging.Logger.getLogger(SheetCountRule.class.getName()).log(Level.INFO, "max value is " + ok);
        }
        
        if (!this.counts.isEmpty()) {
            ok = ok && this.counts.contains(sum);
            java.util.logging.Logger.getLogger(SheetCountRule.class.getName()).log(Level.INFO, "count is valid " + this.counts.contains(sum));
        }
        
        java.util.logging.Logger.getLogger(SheetCountRule.class.getName()).log(Level.INFO, "rule evaluated to : " + ok);
        
        return ok;
    }
    
    @Override
    public String toString() {
        String ret = "IF ";
        for (Condition c:conditions) {
            ret = ret + "[ " + c.toString() + " ] ";
        }
        if (types!=null && !types.isEmpty()) {
            ret += " types [ ";
            for (String type:types) ret+=type+",";
            ret+="] ";
        }
        if (counts!=null && !counts.isEmpty()) {
            ret += " counts [ ";
            for (Integer count:counts) ret+=count+",";
            ret+="] ";
        }
        if (max!=null) {
            ret+=" max:  " + max;
        }
    
        return ret;
    }    
}
