package com.example;

import java.util.List;

/**
 * Правило оптимизации, читаемое из JSON массива правил.
 * Ключи JSON совпадают с именами свойств; правило без ключа "enabled" включено.
 */
public class OptimizationRule {
    private String name;
    private String description;
    private int priority;
    private boolean enabled = true;
    private List<Condition> conditions;
    private List<Transformation> transformations;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<Transformation> getTransformations() {
        return transformations;
    }

    /**
     * Условие правила: тип (node_type, table_name, cost_threshold, field_count), оператор и значение
     */
    public static class Condition {
        private String type;
        private String operator;
        private Object value;
        private boolean negated;

        public String getType() {
            return type;
        }

        public String getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }

        public boolean isNegated() {
            return negated;
        }
    }

    /**
     * Трансформация правила: действие, цель и ожидаемое снижение стоимости в процентах
     */
    public static class Transformation {
        private String action;
        private String target;
        private double costReduction;

        public String getAction() {
            return action;
        }

        public String getTarget() {
            return target;
        }

        public double getCostReduction() {
            return costReduction;
        }
    }
}
