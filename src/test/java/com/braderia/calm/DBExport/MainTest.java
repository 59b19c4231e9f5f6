/*
 * Integration tests drive Main end to end against a live database. Each test builds a table
 * through sql and table. Then export writes a JSON config that points at a fresh output directory
 * and a state directory under tmp, runs Main.main, and returns the lines of the single log file.
 * The state path stays the same across export calls within one test, so later calls see the saved
 * state and should emit only newer rows. The last test starts Main in a child JVM so that its exit
 * status can be checked.
 */
package com.braderia.calm.DBExport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main against a real MariaDB or MySQL server, set by DBEXPORT_DB_URL, DBEXPORT_DB_USER and
 * DBEXPORT_DB_PASS (default: root with no password on 127.0.0.1:3306/test).
 */
class MainTest
{
	/**
	 * Each setting is read from the environment once, at class load, and falls back to a local
	 * default when the variable is unset.
	 */
	private static final String URL = env("DBEXPORT_DB_URL", "jdbc:mysql://127.0.0.1:3306/test");
	private static final String USER = env("DBEXPORT_DB_USER", "root");
	private static final String PASS = env("DBEXPORT_DB_PASS", "");

	@TempDir
	Path tmp;

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	/**
	 * Opens a new connection on every call and runs the statements in order on one Statement; the
	 * first failure throws and skips the rest.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, USER, PASS);
			 Statement stmt = conn.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	private static void table(String name, String rows) throws Exception {
		// Dropping the table first lets reruns start from only the given rows; rows is spliced raw
		// into the INSERT, so it must be a valid VALUES list.
		sql("DROP TABLE IF EXISTS " + name,
			"CREATE TABLE " + name + " (id INT PRIMARY KEY, ts DATETIME, big BIGINT, name VARCHAR(20))",
			"INSERT INTO " + name + " VALUES " + rows);
	}

	/**
	 * Runs Main once with its own outDir and returns the lines of the one .log file it wrote.
	 */
	private List<String> export(String table, String whereClause, String stateFields) throws Exception {
		// Each call gets a distinct output directory, so the single-file check sees only this
		// run's log, while the state directory is reused so that saved state carries over.
		Path out = Files.createTempDirectory(tmp, "out");
		Path state = Files.createDirectories(tmp.resolve("state"));
		Path config = tmp.resolve("config.json");
		// whereClause and stateFields are inserted as raw JSON, so callers pass a quoted string,
		// null, or object literals; the fields list name, id, ts, big fixes the column order
		// expected in each line.
		Files.writeString(config, String.format("{\"db_url\": \"%s\", \"db_user\": \"%s\", \"db_pass\": \"%s\", "
				+ "\"db_query\": {\"fields\": [\"name\", \"id\", \"ts\", \"big\"], \"tables\": [\"%s\"], \"where_clause\": %s}, "
				+ "\"stateFields\": [%s], \"stateDir\": \"%s\", \"outDir\": \"%s\"}",
				URL, USER, PASS, table, whereClause, stateFields, state, out));
		Main.main(new String[] {config.toString()});
		File[] logs = out.toFile().listFiles();
		assertEquals(1, logs.length);
		// The log name must be a timestamp to the second followed by .log.
		assertTrue(logs[0].getName().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.log"), logs[0].getName());
		return Files.readAllLines(logs[0].toPath());
	}

	@Test
	void exportsSelectedRowsInFieldsOrder() throws Exception {
		// Row 20 fails id < 10, and the NULL name is expected to print as null.
		table("dbexport_rows", "(1, '2026-01-01 10:00:00', 100, 'a'), (2, '2026-01-02 10:00:00', 200, NULL), (20, '2026-01-03 10:00:00', 300, 'c')");
		assertEquals(List.of("a,1,2026-01-01 10:00:00,100", "null,2,2026-01-02 10:00:00,200"),
				export("dbexport_rows", "\"id < 10\"", "{\"type\": \"int\", \"field\": \"id\"}"));
	}

	@Test
	void intStateExportsOnlyNewRows() throws Exception {
		String id = "{\"type\": \"int\", \"field\": \"id\"}";
		table("dbexport_int", "(1, '2026-01-01 10:00:00', 100, 'a'), (2, '2026-01-02 10:00:00', 200, 'b')");
		assertEquals(2, export("dbexport_int", "null", id).size());
		sql("INSERT INTO dbexport_int VALUES (3, '2026-01-03 10:00:00', 300, 'c')");
		assertEquals(List.of("c,3,2026-01-03 10:00:00,300"), export("dbexport_int", "null", id));
		// The third export finds no new rows, and the saved id state must stay byte-for-byte
		// unchanged.
		byte[] saved = Files.readAllBytes(tmp.resolve("state").resolve("id"));
		assertEquals(List.of(), export("dbexport_int", "null", id));
		assertArrayEquals(saved, Files.readAllBytes(tmp.resolve("state").resolve("id")));
	}

	@Test
	void dateAndLongStateExportOnlyNewRows() throws Exception {
		String stateFields = "{\"type\": \"date\", \"field\": \"ts\"}, {\"type\": \"long\", \"field\": \"big\"}";
		table("dbexport_multi", "(1, '2026-01-01 09:00:00', 10, 'a'), (2, '2026-01-02 09:00:00', 20, 'b')");
		assertEquals(2, export("dbexport_multi", "null", stateFields).size());
		sql("INSERT INTO dbexport_multi VALUES (4, '2026-01-05 09:00:00', 40, 'd'), (3, '2026-01-04 09:00:00', 30, 'c')");
		assertEquals(List.of("c,3,2026-01-04 09:00:00,30", "d,4,2026-01-05 09:00:00,40"),
				export("dbexport_multi", "null", stateFields));
		// The stored date keeps a trailing .0 fraction.
		assertEquals("2026-01-05 09:00:00.0", Files.readString(tmp.resolve("state").resolve("ts")));
		// A later date counts even when the long is not above the saved one.
		sql("INSERT INTO dbexport_multi VALUES (5, '2026-01-06 09:00:00', 5, 'e')");
		assertEquals(List.of("e,5,2026-01-06 09:00:00,5"), export("dbexport_multi", "null", stateFields));
	}

	@Test
	void unreadableConfigExitsWithStatusOne() throws Exception {
		// Truncated JSON; the loop covers both a missing file and an unparsable one.
		Path invalid = Files.writeString(tmp.resolve("invalid.json"), "{\"db_url\": ");
		for (Path config : List.of(tmp.resolve("missing.json"), invalid)) {
			// A child JVM on the same classpath is used so that the exit status can be observed.
			Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), Main.class.getName(), config.toString())
					.redirectErrorStream(true).start();
			// Reading all output before waitFor keeps the child from blocking on a full pipe.
			String output = new String(process.getInputStream().readAllBytes());
			assertEquals(1, process.waitFor(), output);
			// The stack trace shows that Main itself ran and failed on the config.
			assertTrue(output.contains("at com.braderia.calm.DBExport.Main.main("), output);
		}
	}
}
