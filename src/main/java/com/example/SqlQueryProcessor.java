package com.example;

import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * Разбор, проверка и оптимизация SQL запроса средствами Apache Calcite
 */
public class SqlQueryProcessor {

    /**
     * Разбирает SELECT запрос, проверяет его по схеме конфигурации, строит реляционный план
     * и оптимизирует его правилами Calcite
     *
     * @param sqlQuery SQL запрос
     * @param config конфигурация фреймворка со схемой
     * @return оптимизированный план запроса
     * @throws SqlParseException если запрос синтаксически неверен
     * @throws UnsupportedOperationException если запрос не является SELECT запросом
     */
    public static RelNode processQuery(String sqlQuery, FrameworkConfig config)
            throws SqlParseException, ValidationException, RelConversionException {
        Planner planner = Frameworks.getPlanner(config);
        try {
            SqlNode parsed = planner.parse(sqlQuery);
            if (!parsed.getKind().belongsTo(SqlKind.QUERY)) {
                throw new UnsupportedOperationException(parsed.getKind().toString());
            }
            RelNode plan = planner.rel(planner.validate(parsed)).project();

            HepPlanner hepPlanner = new HepPlanner(new HepProgramBuilder()
                    .addRuleInstance(CoreRules.FILTER_REDUCE_EXPRESSIONS)
                    .addRuleInstance(CoreRules.FILTER_INTO_JOIN)
                    .addRuleInstance(CoreRules.PROJECT_MERGE)
                    .addRuleInstance(CoreRules.PROJECT_REMOVE)
                    .build());
            hepPlanner.setRoot(plan);
            return hepPlanner.findBestExp();
        } finally {
            planner.close();
        }
    }
}
