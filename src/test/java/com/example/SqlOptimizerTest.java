/*
 * Tests drive SqlOptimizer end to end, through both its returned JSON and its console output. Each
 * test calls optimizeQuery or main, parses the JSON with the shared mapper, and checks single
 * fields by JSON Pointer paths such as /optimizedPlan/cost/rows. Printed lines are captured by the
 * stdout helper, which swaps System.out for the duration of one call. Metadata and rules files are
 * written into the per-test temporary directory before the optimizer reads them.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SqlOptimizerTest {
    /**
     * One mapper is reused by every test, only for reading result JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * One table, employees, with a single INTEGER column id and rowCount 100; tests expect that
     * 100 to become the scan's row estimate.
     */
    private static final String METADATA = "{\"employees\":{\"columns\":{\"id\":{\"type\":\"INTEGER\"}},\"rowCount\":100}}";

    /**
     * JUnit injects a fresh directory for each test, so files written by one test are never seen
     * by another.
     */
    @TempDir
    Path dir;

    /**
     * A null metadataJson makes the optimizer use its default tables, as the tests passing null
     * rely on.
     */
    private static JsonNode optimize(String sql, String metadataJson) throws Exception {
        return mapper.readTree(SqlOptimizer.optimizeQuery(sql, metadataJson));
    }

    /**
     * System.out is restored in finally, so a run that throws does not leave later tests printing
     * into this buffer.
     */
    private static String stdout(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.execute();
        } finally {
            System.setOut(old);
        }
        // Decoded with the same UTF-8 charset the PrintStream encoded with, so non-ASCII output
        // survives the round trip.
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void planOnBuiltInDataIsRewrittenByCalcite() throws Exception {
        // The condition 1 = 0 is always false, so the expected plan has the filter replaced by an
        // empty LogicalValues under the aggregate.
        JsonNode result = optimize("SELECT COUNT(*) FROM \"employees\" WHERE 1 = 0", null);
        assertEquals("LogicalAggregate(group=[{}], EXPR$0=[COUNT()])\n  LogicalValues(tuples=[[]])\n",
            result.get("explanation").asText());
        assertEquals("LogicalAggregate", result.at("/optimizedPlan/relType").asText());
        assertEquals("LogicalValues", result.at("/optimizedPlan/inputs/0/relType").asText());
        assertEquals("SELECT COUNT(*) FROM \"employees\" WHERE 1 = 0", result.get("originalQuery").asText());
    }

    @Test
    void metadataFillsTableAndBadMetadataFallsBack() throws Exception {
        JsonNode filled = optimize("SELECT * FROM \"employees\"", METADATA);
        assertEquals(100.0, filled.at("/optimizedPlan/cost/rows").asDouble());
        assertEquals(100, filled.at("/metadata/employees/rowCount").asInt());
        // Unquoted employees and id still resolve, and the column type comes from the metadata.
        JsonNode named = optimize("SELECT id FROM employees WHERE id > 1", METADATA);
        assertEquals("INTEGER", named.at("/optimizedPlan/rowType/fields/id").asText());

        // Unparseable metadata raises no error: the default row count of 5.0 is used, and with no
        // rules file neither metadata nor optimizationStats is output.
        JsonNode fallback = optimize("SELECT * FROM \"employees\"", "not json");
        assertEquals(5.0, fallback.at("/optimizedPlan/cost/rows").asDouble());
        assertFalse(fallback.has("metadata"));
        assertFalse(fallback.has("optimizationStats"));
    }

    @Test
    void mainReadsMetadataFromFile() throws Throwable {
        Path metadata = Files.writeString(dir.resolve("metadata.json"), METADATA);
        // A rule with no priority and empty conditions still counts as considered.
        Path rules = Files.writeString(dir.resolve("rules.json"), "[{\"name\":\"any\",\"conditions\":[]}]");
        String printed = stdout(() -> SqlOptimizer.main(new String[] {
            "SELECT * FROM employees", metadata.toString(), rules.toString()}));

        // main prints text before the JSON, so parsing starts at the first line that begins with a
        // brace.
        JsonNode result = mapper.readTree(printed.substring(printed.indexOf("\n{") + 1));
        assertEquals(100.0, result.at("/optimizedPlan/cost/rows").asDouble());
        assertEquals(100, result.at("/metadata/employees/rowCount").asInt());
        assertEquals(1, result.at("/optimizationStats/totalRulesConsidered").asInt());
    }

    @Test
    void rulesFileIsLoadedAndChecked() throws Throwable {
        // Four rules, one disabled, so three are expected to load; the test expects high and low
        // to apply, the negated rule not to, and off never to appear.
        Path rules = Files.writeString(dir.resolve("rules.json"), "["
            + "{\"name\":\"low\",\"priority\":1,\"conditions\":["
            + "{\"type\":\"node_type\",\"operator\":\"equals\",\"value\":\"LogicalTableScan\"},"
            + "{\"type\":\"field_count\",\"operator\":\"equals\",\"value\":0}],"
            + "\"transformations\":[{\"action\":\"a_low\",\"target\":\"scan\",\"costReduction\":10}]},"
            + "{\"name\":\"high\",\"priority\":5,\"conditions\":["
            + "{\"type\":\"table_name\",\"operator\":\"contains\",\"value\":\"employees\"},"
            + "{\"type\":\"cost_threshold\",\"operator\":\"less_than\",\"value\":10}],"
            + "\"transformations\":[{\"action\":\"a_high\",\"target\":\"scan\"}]},"
            + "{\"name\":\"negated\",\"priority\":3,\"conditions\":["
            + "{\"type\":\"node_type\",\"operator\":\"contains\",\"value\":\"scan\",\"negated\":true}],"
            + "\"transformations\":[{\"action\":\"a_negated\",\"target\":\"scan\"}]},"
            + "{\"name\":\"off\",\"priority\":9,\"enabled\":false,\"conditions\":[],"
            + "\"transformations\":[{\"action\":\"a_off\",\"target\":\"scan\"}]}]");
        // A one-element array lets the lambda hand back the return value, because lambdas may only
        // capture effectively final locals.
        String[] json = new String[1];
        String printed = stdout(() -> json[0] = SqlOptimizer.optimizeQuery(
            "SELECT * FROM \"employees\"", null, rules.toString()));

        assertTrue(printed.contains("Loaded 3 optimization rules"), printed);
        int high = printed.indexOf("  - high (priority: 5)");
        int negated = printed.indexOf("  - negated (priority: 3)");
        int low = printed.indexOf("  - low (priority: 1)");
        // Rules are expected to be listed by descending priority: 5, then 3, then 1.
        assertTrue(0 <= high && high < negated && negated < low, printed);
        assertTrue(printed.contains("Applied transformation: a_high on scan"), printed);
        assertTrue(printed.contains("Applied transformation: a_low on scan"), printed);
        // Only low sets costReduction; high omits it.
        assertTrue(printed.contains("Expected cost reduction: 10.0%"), printed);
        assertFalse(printed.contains("a_negated"), printed);
        assertFalse(printed.contains("a_off"), printed);
        // The count is 3, not 4, so the disabled rule is excluded.
        assertEquals(3, mapper.readTree(json[0]).at("/optimizationStats/totalRulesConsidered").asInt());
    }

    @Test
    void usageFirstExampleFindsLowerCaseTable() throws Exception {
        JsonNode result = optimize("SELECT * FROM employees", null);
        // The unquoted lowercase name resolves to the employees table in schema TEST.
        assertEquals("LogicalTableScan(table=[[TEST, employees]])\n", result.get("explanation").asText());
        // Departments in mixed case also resolves, and its default table has 3 rows.
        assertEquals(3.0, optimize("select count(*) from Departments", null).at("/optimizedPlan/inputs/0/cost/rows").asDouble());

        RuntimeException missing = assertThrows(RuntimeException.class,
            () -> SqlOptimizer.optimizeQuery("SELECT * FROM nosuch", null));
        // An unknown name fails, and the message carries it upper-cased as NOSUCH.
        assertTrue(missing.getMessage().contains("'NOSUCH' not found"), missing.getMessage());
    }

    @Test
    void badSqlAndNonSelectFail() {
        // Syntax errors and non-SELECT statements both surface as RuntimeException, told apart by
        // message prefix.
        RuntimeException parse = assertThrows(RuntimeException.class,
            () -> SqlOptimizer.optimizeQuery("SELEC * FRM x", null));
        assertTrue(parse.getMessage().startsWith("Ошибка парсинга SQL запроса"), parse.getMessage());

        RuntimeException insert = assertThrows(RuntimeException.class,
            () -> SqlOptimizer.optimizeQuery("INSERT INTO \"employees\" VALUES (1)", null));
        assertTrue(insert.getMessage().startsWith("Неподдерживаемый тип запроса: INSERT"), insert.getMessage());
    }
}
