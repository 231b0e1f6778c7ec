/*
 * Parses one SQL query against a Calcite schema and prints the resulting plan as indented JSON,
 * either from the command line or through the static optimizeQuery methods. The schema is always a
 * reflective view of a TestData object registered as "TEST". When metadata JSON is given, it fills
 * TestData fields with generated rows and overlays tables that have "columns" with MetadataTable.
 * The query goes to SqlQueryProcessor.processQuery with a framework config that uses that schema
 * as its default. The resulting RelNode may then pass through OptimizationEngine when a rules file
 * path is given. Finally the node is walked recursively into nested maps for serialization.
 */
package com.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.adapter.java.ReflectiveSchema;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;

/**
 * CLI приложение для оптимизации SQL запросов с использованием Apache Calcite
 */
public class SqlOptimizer {
    
    /**
     * Indented output is what main prints; the same mapper also parses the metadata text.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT);
    
    public static void main(String[] args) {
        if (args.length < 1) {
            // Only the first three arguments are read, and any others are ignored. The second
            // argument is read as a metadata file when it names an existing file, else parsed as
            // JSON text.
            System.err.println("Usage: java -jar sql-optimizer.jar \"SQL_QUERY\" [METADATA_JSON] [OPTIMIZATION_RULES_FILE]");
            System.err.println("Examples:");
            System.err.println("  java -jar sql-optimizer.jar \"SELECT * FROM employees\"");
            System.err.println("  java -jar sql-optimizer.jar \"SELECT * FROM employees\" '{\"employees\":{\"columns\":{\"id\":{\"type\":\"INTEGER\"}}}}'");
            System.err.println("  java -jar sql-optimizer.jar \"SELECT * FROM employees\" metadata.json rules.json");
            // Exit status 1 covers both a missing query and any failure below.
            System.exit(1);
        }
        
        String sqlQuery = args[0];
        String metadataJson = args.length > 1 ? args[1] : null;
        String optimizationRulesFile = args.length > 2 ? args[2] : null;
        
        try {
            // isFile excludes directories, so a directory path is treated as JSON text. That text
            // fails to parse, and the schema falls back to the default data.
            if (metadataJson != null && new File(metadataJson).isFile()) {
                metadataJson = Files.readString(Path.of(metadataJson));
            }
            // The third argument stays a path; only the metadata argument is ever replaced by file
            // contents.
            String optimizedPlan = optimizeQuery(sqlQuery, metadataJson, optimizationRulesFile);
            System.out.println(optimizedPlan);
        } catch (Exception e) {
            System.err.println("Error optimizing query: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Оптимизирует SQL запрос и возвращает JSON представление результата
     * 
     * @param sqlQuery SQL запрос для оптимизации
     * @param metadataJson JSON строка с метаданными схемы (опционально)
     * @return JSON представление оптимизированного запроса
     * @throws Exception если произошла ошибка при оптимизации
     */
    public static String optimizeQuery(String sqlQuery, String metadataJson) throws Exception {
        // Passing null as the rules path skips the rule engine entirely.
        return optimizeQuery(sqlQuery, metadataJson, null);
    }
    
    /**
     * Оптимизирует SQL запрос с дополнительными правилами оптимизации
     * 
     * @param sqlQuery SQL запрос для оптимизации
     * @param metadataJson JSON строка с метаданными схемы (опционально)
     * @param optimizationRulesFile путь к файлу с правилами оптимизации (опционально)
     * @return JSON представление оптимизированного запроса
     * @throws Exception если произошла ошибка при оптимизации
     */
    public static String optimizeQuery(String sqlQuery, String metadataJson, String optimizationRulesFile) throws Exception {
        // Every failure leaves this method as a RuntimeException. Parse errors and unsupported
        // operations get their own messages, and anything else gets the generic one.
        try {
            // Создаем схему из метаданных или используем дефолтную
            SchemaPlus schema = createSchemaFromMetadata(metadataJson);
            
            // Создаем конфигурацию фреймворка
            FrameworkConfig config = Frameworks.newConfigBuilder()
                    .parserConfig(SqlParser.Config.DEFAULT.withCaseSensitive(false))
                    .defaultSchema(schema)
                    .build();
            
            // Обрабатываем запрос
            RelNode relNode = SqlQueryProcessor.processQuery(sqlQuery, config);
            
            // Применяем правила оптимизации если предоставлены
            OptimizationEngine optimizationEngine = new OptimizationEngine();
            // Starts empty, so convertToJson omits "optimizationStats" when no rules file is given
            // or loading fails.
            Map<String, Object> optimizationStats = new HashMap<>();
            
            if (optimizationRulesFile != null && !optimizationRulesFile.trim().isEmpty()) {
                try {
                    optimizationEngine.loadRulesFromFile(optimizationRulesFile);
                    relNode = optimizationEngine.optimize(relNode);
                    optimizationStats = optimizationEngine.getOptimizationStats();
                } catch (Exception e) {
                    // A rule failure is only a warning. If loading throws, relNode is still the
                    // unoptimized plan and the query result is still produced.
                    System.err.println("Предупреждение: Не удалось применить правила оптимизации: " + e.getMessage());
                }
            }
            
            // Возвращаем JSON представление
            return convertToJson(relNode, sqlQuery, metadataJson, optimizationStats);
            
        } catch (SqlParseException e) {
            throw new RuntimeException("Ошибка парсинга SQL запроса: " + e.getMessage() + 
                "\nПроверьте синтаксис SQL запроса: " + sqlQuery);
        } catch (UnsupportedOperationException e) {
            throw new RuntimeException("Неподдерживаемый тип запроса: " + e.getMessage() + 
                "\nПоддерживаются только SELECT запросы");
        } catch (Exception e) {
            throw new RuntimeException("Неожиданная ошибка при оптимизации запроса: " + e.getMessage() + 
                "\nSQL запрос: " + sqlQuery);
        }
    }
    
    private static SchemaPlus createSchemaFromMetadata(String metadataJson) throws Exception {
        // A fresh root per call, so schemas from earlier calls never leak into this one.
        CalciteSchema rootSchema = CalciteSchema.createRootSchema(true);
        
        // The returned TEST subschema becomes the default schema, so queries name tables
        // unqualified, for example "employees".
        if (metadataJson == null || metadataJson.trim().isEmpty()) {
            // Используем дефолтные тестовые данные если метаданные не предоставлены
            TestData testData = new TestData();
            ReflectiveSchema schema = new ReflectiveSchema(testData);
            return rootSchema.plus().add("TEST", schema);
        }
        
        try {
            // The top-level keys are table names. Jackson's untyped maps keep JSON key order,
            // which the column order below depends on.
            Map<String, Object> metadata = objectMapper.readValue(metadataJson, Map.class);
            
            // Создаем TestData объект динамически на основе метаданных
            TestData testData = createTestDataFromMetadata(metadata);
            ReflectiveSchema schema = new ReflectiveSchema(testData);
            SchemaPlus testSchema = rootSchema.plus().add("TEST", schema);
            // Rows are bare arrays, so a filled table with "columns" is put over the reflective one
            // with those column names.
            for (String tableName : metadata.keySet()) {
                // Each table's metadata must be an object. Any other value throws here, and the
                // whole schema falls back to the default data.
                @SuppressWarnings("unchecked")
                Map<String, Object> columns = (Map<String, Object>) ((Map<?, ?>) metadata.get(tableName)).get("columns");
                // Reflective tables exist only for TestData field names, matched by exact name. A
                // key with other case, or with no matching field, gives null and is skipped.
                Table table = schema.getTable(tableName);
                if (columns != null && table != null) {
                    testSchema.add(tableName, new MetadataTable(columns, table.getStatistic()));
                }
            }
            return testSchema;
            
        } catch (Exception e) {
            System.err.println("Warning: Failed to parse metadata JSON, using default data: " + e.getMessage());
            // Fallback к дефолтным данным
            TestData testData = new TestData();
            ReflectiveSchema schema = new ReflectiveSchema(testData);
            return rootSchema.plus().add("TEST", schema);
        }
    }
    
    /**
     * Starts from the default rows and replaces only the fields whose names equal a metadata key.
     * Keys with no public field of that name log a warning, and that table keeps its defaults.
     */
    private static TestData createTestDataFromMetadata(Map<String, Object> metadata) {
        TestData testData = new TestData();
        
        // Создаем данные на основе метаданных
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String tableName = entry.getKey();
            @SuppressWarnings("unchecked")
            Map<String, Object> tableInfo = (Map<String, Object>) entry.getValue();
            
            // Создаем массив данных для таблицы
            Object[] tableData = createTableData(tableName, tableInfo);
            
            // Устанавливаем данные через рефлексию
            try {
                Field field = TestData.class.getField(tableName);
                field.set(testData, tableData);
            } catch (Exception e) {
                System.err.println("Warning: Could not set data for table " + tableName + ": " + e.getMessage());
            }
        }
        
        return testData;
    }
    
    /**
     * Without "columns", the table gets fixed default rows chosen by name. With "columns", the
     * rows are generated.
     */
    private static Object[] createTableData(String tableName, Map<String, Object> tableInfo) {
        @SuppressWarnings("unchecked")
        Map<String, Object> columns = (Map<String, Object>) tableInfo.get("columns");
        if (columns == null) {
            return createDefaultTableData(tableName);
        }
        
        // Создаем тестовые данные на основе типов колонок
        int rowCount = 5; // По умолчанию 5 строк данных
        if (tableInfo.containsKey("rowCount")) {
            rowCount = ((Number) tableInfo.get("rowCount")).intValue();
        }
        
        // The result is an array of row arrays, returned as Object[] so it can be stored in
        // TestData's Object[] fields.
        Object[][] data = new Object[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            data[i] = createTestRow(columns, i);
        }
        
        return data;
    }
    
    private static Object[] createTestRow(Map<String, Object> columns, int rowIndex) {
        // Values are placed in the columns map's iteration order. MetadataTable reads the same map
        // object, so row positions line up with its field order.
        Object[] row = new Object[columns.size()];
        int colIndex = 0;
        
        for (Map.Entry<String, Object> colEntry : columns.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> colInfo = (Map<String, Object>) colEntry.getValue();
            // The type must be a string or absent. Any other JSON value throws ClassCastException.
            String colType = (String) colInfo.get("type");
            
            row[colIndex] = createTestValue(colType, rowIndex, colIndex);
            colIndex++;
        }
        
        return row;
    }
    
    /**
     * Values are derived from the row and column positions. For row 2, column 1: INTEGER gives 4,
     * DOUBLE gives 6.0, BOOLEAN gives (2+1)%2 == 0, which is false, and VARCHAR gives "value_2_1".
     * Type matching ignores case.
     */
    private static Object createTestValue(String type, int rowIndex, int colIndex) {
        if (type == null) {
            return "value_" + rowIndex + "_" + colIndex;
        }
        
        switch (type.toUpperCase()) {
            case "INTEGER":
            case "INT":
                return rowIndex + colIndex + 1;
            case "VARCHAR":
            case "STRING":
            case "TEXT":
                return "value_" + rowIndex + "_" + colIndex;
            case "DOUBLE":
            case "FLOAT":
            case "DECIMAL":
                return (rowIndex + colIndex + 1) * 1.5;
            case "BOOLEAN":
            case "BOOL":
                return (rowIndex + colIndex) % 2 == 0;
            default:
                return "value_" + rowIndex + "_" + colIndex;
        }
    }
    
    private static Object[] createDefaultTableData(String tableName) {
        // Создаем дефолтные данные для известных таблиц
        switch (tableName.toLowerCase()) {
            case "employees":
                return new Object[] {
                    new Object[] {1, "John", "IT", 50000},
                    new Object[] {2, "Jane", "HR", 45000},
                    new Object[] {3, "Bob", "IT", 55000},
                    new Object[] {4, "Alice", "Finance", 60000},
                    new Object[] {5, "Charlie", "IT", 52000}
                };
            case "departments":
                return new Object[] {
                    new Object[] {1, "IT", "Building A"},
                    new Object[] {2, "HR", "Building B"},
                    new Object[] {3, "Finance", "Building C"}
                };
            case "projects":
                return new Object[] {
                    new Object[] {1, "Project Alpha", 1, "Active"},
                    new Object[] {2, "Project Beta", 2, "Completed"},
                    new Object[] {3, "Project Gamma", 1, "Active"},
                    new Object[] {4, "Project Delta", 3, "Planning"}
                };
            case "users":
                return new Object[] {
                    new Object[] {1, "John Doe", "john@example.com", "active"},
                    new Object[] {2, "Jane Smith", "jane@example.com", "active"},
                    new Object[] {3, "Bob Johnson", "bob@example.com", "inactive"},
                    new Object[] {4, "Alice Brown", "alice@example.com", "active"}
                };
            case "posts":
                return new Object[] {
                    new Object[] {1, "First Post", "Content of first post", 1, "2023-01-01", true},
                    new Object[] {2, "Second Post", "Content of second post", 1, "2023-01-02", true},
                    new Object[] {3, "Third Post", "Content of third post", 2, "2023-01-03", false},
                    new Object[] {4, "Fourth Post", "Content of fourth post", 3, "2023-01-04", true}
                };
            // Tables with any other name get three rows of two string columns.
            default:
                // Дефолтные данные для неизвестных таблиц
                return new Object[] {
                    new Object[] {"row1_col1", "row1_col2"},
                    new Object[] {"row2_col1", "row2_col2"},
                    new Object[] {"row3_col1", "row3_col2"}
                };
        }
    }
    
    /**
     * Тестовый класс с данными для демонстрации
     */
    public static class TestData {
        /**
         * Each public array field becomes a table named after the field, with one row per element.
         */
        public Object[] employees = {
            new Object[] {1, "John", "IT", 50000},
            new Object[] {2, "Jane", "HR", 45000},
            new Object[] {3, "Bob", "IT", 55000},
            new Object[] {4, "Alice", "Finance", 60000},
            new Object[] {5, "Charlie", "IT", 52000}
        };
        
        public Object[] departments = {
            new Object[] {1, "IT", "Building A"},
            new Object[] {2, "HR", "Building B"},
            new Object[] {3, "Finance", "Building C"}
        };
        
        public Object[] projects = {
            new Object[] {1, "Project Alpha", 1, "Active"},
            new Object[] {2, "Project Beta", 2, "Completed"},
            new Object[] {3, "Project Gamma", 1, "Active"},
            new Object[] {4, "Project Delta", 3, "Planning"}
        };
        
        // Дополнительные таблицы
        public Object[] users = {};
        /**
         * The empty arrays give zero-row tables unless metadata with the same key fills them.
         */
        public Object[] posts = {};
        public Object[] orders = {};
        public Object[] products = {};
        public Object[] custom_table = {};
    }
    
    /**
     * A table whose columns are named by metadata. Each column type is the type of the values that
     * createTestValue makes for it; the statistic, with the row count, is the reflective table's.
     */
    private static class MetadataTable extends AbstractTable {
        /**
         * The same map that createTestRow iterates, so field order here matches the generated
         * rows.
         */
        private final Map<String, Object> columns;
        private final Statistic statistic;
        
        MetadataTable(Map<String, Object> columns, Statistic statistic) {
            this.columns = columns;
            this.statistic = statistic;
        }
        
        @Override
        public RelDataType getRowType(RelDataTypeFactory typeFactory) {
            RelDataTypeFactory.Builder builder = typeFactory.builder();
            for (Map.Entry<String, Object> colEntry : columns.entrySet()) {
                @SuppressWarnings("unchecked")
                String colType = (String) ((Map<String, Object>) colEntry.getValue()).get("type");
                // Each column's Java type is the class of a sample value: Integer for INTEGER or
                // INT, Double for DOUBLE, FLOAT or DECIMAL, Boolean for BOOLEAN or BOOL, and
                // String for anything else, including a missing type.
                builder.add(colEntry.getKey(), typeFactory.createJavaType(createTestValue(colType, 0, 0).getClass()));
            }
            return builder.build();
        }
        
        @Override
        public Statistic getStatistic() {
            return statistic;
        }
    }
    
    /**
     * The result map is a HashMap, so top-level key order in the JSON output is not fixed.
     */
    private static String convertToJson(RelNode relNode, String originalQuery, String metadataJson, Map<String, Object> optimizationStats) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("originalQuery", originalQuery);
        
        // Добавляем информацию о метаданных если они предоставлены
        if (metadataJson != null && !metadataJson.trim().isEmpty()) {
            try {
                // The metadata is parsed a second time only to echo it back. If that fails, the
                // "metadata" key is left out and the result is still returned.
                result.put("metadata", objectMapper.readValue(metadataJson, Object.class));
            } catch (Exception e) {
                // Если не удалось распарсить метаданные, просто логируем
                System.err.println("Warning: Failed to parse metadata for output: " + e.getMessage());
            }
        }
        
        // Добавляем оптимизированный план запроса
        result.put("optimizedPlan", convertRelNodeToMap(relNode));
        // Adds the textual plan that Calcite's RelOptUtil renders, next to the structured one.
        result.put("explanation", RelOptUtil.toString(relNode));
        
        // Добавляем статистику оптимизации если она есть
        if (!optimizationStats.isEmpty()) {
            result.put("optimizationStats", optimizationStats);
        }
        
        return objectMapper.writeValueAsString(result);
    }
    
    private static Map<String, Object> convertRelNodeToMap(RelNode relNode) {
        Map<String, Object> nodeMap = new HashMap<>();
        nodeMap.put("relType", relNode.getRelTypeName());
        nodeMap.put("rowType", convertRelDataTypeToMap(relNode.getRowType()));
        
        // Добавляем информацию о стоимости
        try {
            // If the cost lookup fails, the string "N/A" is stored in place of the cost object.
            nodeMap.put("cost", relNode.getCluster().getMetadataQuery().getCumulativeCost(relNode));
        } catch (Exception e) {
            nodeMap.put("cost", "N/A");
        }
        
        // Рекурсивно обрабатываем входные узлы
        if (relNode.getInputs().size() > 0) {
            // Recurses once per input. Leaf nodes get no "inputs" key at all rather than an empty
            // array.
            nodeMap.put("inputs", relNode.getInputs().stream()
                .map(SqlOptimizer::convertRelNodeToMap)
                .toArray());
        }
        
        return nodeMap;
    }
    
    private static Map<String, Object> convertRelDataTypeToMap(RelDataType relDataType) {
        Map<String, Object> typeMap = new HashMap<>();
        typeMap.put("fieldCount", relDataType.getFieldCount());
        typeMap.put("nullable", relDataType.isNullable());
        
        // Добавляем информацию о полях
        Map<String, String> fields = new HashMap<>();
        // Fields are keyed by name, so two fields with the same name keep one entry while
        // fieldCount still counts both.
        for (int i = 0; i < relDataType.getFieldCount(); i++) {
            String fieldName = relDataType.getFieldList().get(i).getName();
            // The SQL type name is recorded without precision or nullability, for example
            // "INTEGER" or "VARCHAR".
            String fieldType = relDataType.getFieldList().get(i).getType().getSqlTypeName().toString();
            fields.put(fieldName, fieldType);
        }
        typeMap.put("fields", fields);
        
        return typeMap;
    }
}
