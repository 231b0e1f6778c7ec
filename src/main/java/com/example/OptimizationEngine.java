/*
 * Reads optimization rules from JSON, either a file path or a string, and keeps the enabled ones
 * in an in-memory list for optimize to walk over a Calcite RelNode in list order. A rule fires
 * only when every one of its conditions holds. Its transformations are then chained through
 * applyTransformation, which logs each one and returns the node it was given. Each optimize call
 * with at least one rule loaded records its outcome in a shared stats map, and clearRules empties
 * both the rule list and that map. A load call must therefore come before optimize, or the plan
 * comes back untouched.
 */
package com.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.RelNode;

/**
 * Движок для применения правил оптимизации запросов
 */
public class OptimizationEngine {
    /**
     * One mapper is shared by every instance and is used only to read rule lists.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Holds rules in the order optimize applies them; each load appends to it, and only clearRules
     * shrinks it.
     */
    private List<OptimizationRule> rules;
    /**
     * Overwritten key by key by each optimize call that has rules, and emptied by clearRules.
     */
    private Map<String, Object> optimizationStats;
    
    public OptimizationEngine() {
        this.rules = new ArrayList<>();
        this.optimizationStats = new HashMap<>();
    }
    
    /**
     * Загружает правила оптимизации из JSON файла
     */
    public void loadRulesFromFile(String rulesFilePath) throws IOException {
        // A null or blank path is a silent no-op: no exception is thrown and no rules are added.
        if (rulesFilePath == null || rulesFilePath.trim().isEmpty()) {
            return;
        }
        
        File file = new File(rulesFilePath);
        // A missing file is only a warning, so the caller sees an empty rule set instead of an
        // exception.
        if (!file.exists()) {
            System.err.println("Warning: Optimization rules file not found: " + rulesFilePath);
            return;
        }
        
        try {
            // The anonymous subclass keeps the generic element type, so Jackson builds
            // OptimizationRule objects rather than plain maps.
            TypeReference<List<OptimizationRule>> typeRef = new TypeReference<List<OptimizationRule>>() {};
            List<OptimizationRule> loadedRules = objectMapper.readValue(file, typeRef);
            
            // Фильтруем и сортируем правила по приоритету
            List<OptimizationRule> activeRules = loadedRules.stream()
                .filter(OptimizationRule::isEnabled)
                .sorted(Comparator.comparingInt(OptimizationRule::getPriority).reversed())
                .collect(Collectors.toList());
            
            // Sorting covers only this load. If one load brings a rule with priority 1 and a later
            // load brings one with priority 10, the priority-1 rule still runs first. Stream
            // sorting is stable, so equal priorities keep their JSON order.
            this.rules.addAll(activeRules);
            System.out.println("Loaded " + activeRules.size() + " optimization rules from " + rulesFilePath);
            
            // Выводим загруженные правила
            for (OptimizationRule rule : activeRules) {
                System.out.println("  - " + rule.getName() + " (priority: " + rule.getPriority() + ")");
            }
            
        } catch (Exception e) {
            System.err.println("Error loading optimization rules from " + rulesFilePath + ": " + e.getMessage());
            // A parse failure leaves rules unchanged, because addAll runs only after a successful
            // read. Precise rethrow lets this compile under throws IOException, since the try body
            // throws only IOException or unchecked exceptions.
            throw e;
        }
    }
    
    /**
     * Загружает правила оптимизации из JSON строки
     */
    public void loadRulesFromJson(String rulesJson) throws IOException {
        // Works the same as loadRulesFromFile except for the source: null or blank text is a
        // no-op, parse errors are rethrown after logging, and rule names are not listed.
        if (rulesJson == null || rulesJson.trim().isEmpty()) {
            return;
        }
        
        try {
            TypeReference<List<OptimizationRule>> typeRef = new TypeReference<List<OptimizationRule>>() {};
            List<OptimizationRule> loadedRules = objectMapper.readValue(rulesJson, typeRef);
            
            // Фильтруем и сортируем правила по приоритету
            List<OptimizationRule> activeRules = loadedRules.stream()
                .filter(OptimizationRule::isEnabled)
                .sorted(Comparator.comparingInt(OptimizationRule::getPriority).reversed())
                .collect(Collectors.toList());
            
            this.rules.addAll(activeRules);
            System.out.println("Loaded " + activeRules.size() + " optimization rules from JSON");
            
        } catch (Exception e) {
            System.err.println("Error loading optimization rules from JSON: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Применяет правила оптимизации к RelNode
     */
    public RelNode optimize(RelNode originalNode) {
        // With no rules, the stats from any earlier call are left as they were, and
        // getOptimizationStats still returns them.
        if (rules.isEmpty()) {
            System.out.println("No optimization rules loaded, returning original plan");
            return originalNode;
        }
        
        RelNode currentNode = originalNode;
        List<String> appliedRules = new ArrayList<>();
        Map<String, Object> optimizationDetails = new HashMap<>();
        
        System.out.println("Applying " + rules.size() + " optimization rules...");
        
        // Each rule sees the node left by the rules before it, so list order decides which plan a
        // later rule's conditions are tested against.
        for (OptimizationRule rule : rules) {
            try {
                // An exception from one rule is logged, and the loop moves on to the next rule
                // with the current node unchanged.
                if (shouldApplyRule(rule, currentNode)) {
                    RelNode optimizedNode = applyRule(rule, currentNode);
                    // This is an identity comparison. A rule counts as applied only when applyRule
                    // returns a different object, so a rule whose transformations hand back the
                    // same node adds nothing to appliedRules or the details.
                    if (optimizedNode != currentNode) {
                        appliedRules.add(rule.getName());
                        currentNode = optimizedNode;
                        System.out.println("Applied rule: " + rule.getName() + " - " + rule.getDescription());
                        
                        // Сохраняем детали оптимизации
                        Map<String, Object> ruleDetails = new HashMap<>();
                        ruleDetails.put("description", rule.getDescription());
                        ruleDetails.put("priority", rule.getPriority());
                        ruleDetails.put("transformations", rule.getTransformations());
                        // Details are keyed by rule name, so two applied rules with the same name
                        // leave one details entry while appliedRules lists both.
                        optimizationDetails.put(rule.getName(), ruleDetails);
                    }
                }
            } catch (Exception e) {
                System.err.println("Error applying rule " + rule.getName() + ": " + e.getMessage());
            }
        }
        
        // Сохраняем статистику оптимизации
        optimizationStats.put("appliedRules", appliedRules);
        // This is the size of the whole list, not the number of rules whose conditions matched.
        optimizationStats.put("totalRulesConsidered", rules.size());
        optimizationStats.put("optimizationDetails", optimizationDetails);
        
        if (appliedRules.isEmpty()) {
            System.out.println("No optimization rules were applied");
        } else {
            System.out.println("Applied " + appliedRules.size() + " optimization rules: " + 
                             String.join(", ", appliedRules));
        }
        
        return currentNode;
    }
    
    /**
     * Проверяет, следует ли применить правило к данному узлу
     */
    private boolean shouldApplyRule(OptimizationRule rule, RelNode node) {
        // A null conditions list means the rule never applies. An empty list skips the loop below
        // and returns true, so the rule always applies.
        if (!rule.isEnabled() || rule.getConditions() == null) {
            return false;
        }
        
        for (OptimizationRule.Condition condition : rule.getConditions()) {
            if (!evaluateCondition(condition, node)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Оценивает условие правила
     */
    private boolean evaluateCondition(OptimizationRule.Condition condition, RelNode node) {
        boolean result = false;
        
        try {
            // The type is lowercased, so "NODE_TYPE" and "node_type" both match. A null type
            // throws inside the try and the condition becomes false.
            switch (condition.getType().toLowerCase()) {
                case "node_type":
                    result = evaluateNodeTypeCondition(condition, node);
                    break;
                    
                case "table_name":
                    result = evaluateTableNameCondition(condition, node);
                    break;
                    
                case "cost_threshold":
                    result = evaluateCostCondition(condition, node);
                    break;
                    
                case "field_count":
                    result = evaluateFieldCountCondition(condition, node);
                    break;
                    
                default:
                    System.err.println("Unknown condition type: " + condition.getType());
                    // Unknown types and evaluation errors return before negation, so a negated
                    // condition of either kind is still false.
                    return false;
            }
        } catch (Exception e) {
            System.err.println("Error evaluating condition " + condition.getType() + ": " + e.getMessage());
            return false;
        }
        
        return condition.isNegated() ? !result : result;
    }
    
    /**
     * Оценивает условие типа узла
     */
    private boolean evaluateNodeTypeCondition(OptimizationRule.Condition condition, RelNode node) {
        // getRelTypeName gives the node's simple class name, for example "LogicalFilter". With
        // "equals", the expected value "logicalfilter" fails; with "contains", "filter" matches.
        String nodeType = node.getRelTypeName();
        String expectedType = condition.getValue().toString();
        
        switch (condition.getOperator().toLowerCase()) {
            case "equals":
                return nodeType.equals(expectedType);
            case "contains":
                return nodeType.toLowerCase().contains(expectedType.toLowerCase());
            default:
                return false;
        }
    }
    
    /**
     * Оценивает условие имени таблицы
     */
    private boolean evaluateTableNameCondition(OptimizationRule.Condition condition, RelNode node) {
        // The table is sought in the node's string form, so both operators are a case-insensitive
        // substring test. For example, "emp" matches any text containing "employees".
        String explanation = node.toString();
        String expectedTable = condition.getValue().toString();
        
        switch (condition.getOperator().toLowerCase()) {
            case "equals":
            case "contains":
                return explanation.toLowerCase().contains(expectedTable.toLowerCase());
            default:
                return false;
        }
    }
    
    /**
     * Оценивает условие стоимости
     */
    private boolean evaluateCostCondition(OptimizationRule.Condition condition, RelNode node) {
        try {
            RelOptCost cost = node.getCluster().getMetadataQuery().getCumulativeCost(node);
            // The row estimate of the cumulative cost is what gets compared, not its CPU or I/O
            // parts.
            double actualCost = cost.getRows(); // Используем количество строк как прокси для стоимости
            // The value must be a JSON number. A string value throws ClassCastException, which the
            // catch below turns into false.
            double threshold = ((Number) condition.getValue()).doubleValue();
            
            switch (condition.getOperator().toLowerCase()) {
                case "greater_than":
                    return actualCost > threshold;
                case "less_than":
                    return actualCost < threshold;
                case "equals":
                    // Uses a tolerance of 0.001, so an actual value of 100.0005 equals a threshold
                    // of 100.
                    return Math.abs(actualCost - threshold) < 0.001;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Оценивает условие количества полей
     */
    private boolean evaluateFieldCountCondition(OptimizationRule.Condition condition, RelNode node) {
        int fieldCount = node.getRowType().getFieldCount();
        // A fractional value is truncated, so 2.9 compares as 2. A non-number value throws, and
        // evaluateCondition catches it and returns false.
        int expectedCount = ((Number) condition.getValue()).intValue();
        
        switch (condition.getOperator().toLowerCase()) {
            case "greater_than":
                return fieldCount > expectedCount;
            case "less_than":
                return fieldCount < expectedCount;
            case "equals":
                return fieldCount == expectedCount;
            default:
                return false;
        }
    }
    
    /**
     * Применяет правило к узлу
     */
    private RelNode applyRule(OptimizationRule rule, RelNode node) {
        // A rule without transformations returns the very same node, so optimize never records it
        // as applied.
        if (rule.getTransformations() == null || rule.getTransformations().isEmpty()) {
            return node;
        }
        
        // Применяем каждую трансформацию
        for (OptimizationRule.Transformation transformation : rule.getTransformations()) {
            // Each transformation receives the output of the previous one.
            node = applyTransformation(transformation, node);
        }
        
        return node;
    }
    
    /**
     * Применяет конкретную трансформацию
     */
    private RelNode applyTransformation(OptimizationRule.Transformation transformation, RelNode node) {
        // Для правил оптимизации возвращаем исходный узел
        System.out.println("  Applied transformation: " + transformation.getAction() + 
                         " on " + transformation.getTarget());
        
        // The cost reduction is only printed and is never applied to the node.
        if (transformation.getCostReduction() > 0) {
            System.out.println("  Expected cost reduction: " + transformation.getCostReduction() + "%");
        }
        
        return node;
    }
    
    /**
     * Возвращает статистику оптимизации
     */
    public Map<String, Object> getOptimizationStats() {
        // Shallow copy: the outer map is new, but the appliedRules list and details map inside it
        // are the same objects that optimize stored.
        return new HashMap<>(optimizationStats);
    }
    
    /**
     * Возвращает список загруженных правил
     */
    public List<OptimizationRule> getRules() {
        // The list is copied, but the OptimizationRule objects are shared with this engine.
        return new ArrayList<>(rules);
    }
    
    /**
     * Очищает загруженные правила
     */
    public void clearRules() {
        // After this call, optimize returns its input unchanged until rules are loaded again.
        this.rules.clear();
        this.optimizationStats.clear();
    }
}
