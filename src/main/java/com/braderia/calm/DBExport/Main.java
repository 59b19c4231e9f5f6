/*
 * Exports the rows of a database query to a comma-separated file named after the run's start time,
 * resuming after the last row exported before. main reads the JSON config named by the first
 * argument and builds the SELECT with buildQuery, which puts one placeholder per state field. It
 * binds each placeholder from that field's file in the state directory, read by getStateInt,
 * getStateLong or getStateDate. It then writes the rows out. After the last row it overwrites
 * those files with that row's values. A missing state file gives 0 or the epoch, so the first run
 * compares against those values.
 */
package com.braderia.calm.DBExport;

import com.braderia.calm.DBExport.config.Config;
import com.braderia.calm.DBExport.config.StateField;
import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main
{

	private static final Logger logger = LogManager.getLogger(Main.class);

	public static void main(String[] args) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		Config config = null;
		try {
			// Jackson fills the public fields of Config by matching JSON keys to field names, so
			// keys must be spelled like db_url or stateFields.
			config = objectMapper.readValue(new File(args[0]), Config.class);
		} catch (StreamReadException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (DatabindException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		String query = buildQuery(config);


		try (Connection conn = DriverManager.getConnection(config.db_url, config.db_user, config.db_pass);
			 PreparedStatement stmt = conn.prepareStatement(query)) {
			// Placeholder i + 1 belongs to stateFields index i because buildQuery adds the "?"
			// marks in the same list order, and JDBC parameters count from 1.
			for (int i = 0; i < config.stateFields.size(); i++)
			{
				StateField stateField = config.stateFields.get(i);
				try {
					// The type string picks both the setter here and the encoding used when state
					// is saved below: int and long as big-endian binary, date as Timestamp text.
					switch (stateField.type) {
						case "int":
							stmt.setInt(i + 1, getStateInt(config, stateField));
							break;
						case "long":
							stmt.setLong(i + 1, getStateLong(config, stateField));
							break;
						case "date":
							stmt.setTimestamp(i + 1, getStateDate(config, stateField));
							break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			ResultSet rs = stmt.executeQuery();

			Date now = new Date();
			// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1; a run at
			// 9:05:03 ends the name with T09:05:03.log.
			String filename = String.format("%s%s%04d-%02d-%02dT%02d:%02d:%02d.log", config.outDir, File.separator, now.getYear() + 1900, now.getMonth() + 1, now.getDate(), now.getHours(), now.getMinutes(), now.getSeconds());
			FileWriter csvWriter = new FileWriter(filename);

			while(rs.next()) {
				List<String> columns = new ArrayList<>();

				// Columns are read by label in the configured order; a SQL NULL comes back as null
				// and is joined as the text null.
				for (String column : config.db_query.fields)
				{
					columns.add(rs.getString(column));
				}

				csvWriter.append(String.join(",", columns)).append("\n");

				// Persist the state fields of the last exported row for the next run
				if (rs.isLast())
				{
					// This runs only when at least one row came back, so an empty result leaves
					// the previous state files unchanged.
					for (StateField stateField : config.stateFields)
					{
						// Opening the stream truncates the existing state file, so each file holds
						// just the newest value.
						FileOutputStream stateWriter = new FileOutputStream(config.stateDir + File.separator + stateField.field);
						switch (stateField.type)
						{
							case "int":
								new DataOutputStream(stateWriter).writeInt(rs.getInt(stateField.field));
								break;
							case "long":
								new DataOutputStream(stateWriter).writeLong(rs.getLong(stateField.field));
								break;
							case "date":
								// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form
								// that Timestamp.valueOf in getStateDate parses back.
								stateWriter.write(rs.getTimestamp(stateField.field).toString().getBytes());
								break;
						}
						stateWriter.close();
					}
				}
			}

			csvWriter.flush();
			csvWriter.close();
		} catch (SQLException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Reads the whole state file as text and parses it with Timestamp.valueOf; if the file cannot
	 * be opened or read, it logs the exception and returns Timestamp(0), the epoch.
	 */
	private static Timestamp getStateDate(Config config, StateField stateField) {
		File file = new File(config.stateDir + File.separator + stateField.field);
		Timestamp date = new Timestamp(0);
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			long size = file.length();
			byte[] data = new byte[(int) size];
			dis.readFully(data);
			String state = new String(data);
			logger.info("Got state: " + stateField.field + "/" + state);
			date = Timestamp.valueOf(state);
			dis.close();
		} catch (IOException e) {
			logger.info(e);
		}
		return date;
	}

	/**
	 * Reads the 4-byte big-endian value written by writeInt; a missing or too-short file leaves
	 * the result at 0.
	 */
	private static int getStateInt(Config config, StateField stateField)
	{
		File file = new File(config.stateDir + File.separator + stateField.field);
		int value = 0;
		try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
			value = dis.readInt();
		} catch (IOException e) {}
		logger.info("Got state: " + stateField.field + "/" + value);
		return value;
	}

	/**
	 * Same as getStateInt but for the 8 bytes from writeLong; any read failure yields 0L.
	 */
	private static long getStateLong(Config config, StateField stateField) throws IOException {
		File file = new File(config.stateDir + File.separator + stateField.field);
		long value = 0L;
		try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
			value = dis.readLong();
		} catch (IOException ignored) {}
		logger.info("Got state: " + stateField.field + "/" + value);
		return value;
	}

	/**
	 * For state fields a, b this yields "(a, b) > (?, ?)" ordered by a, b.
	 */
	private static String buildQuery(Config config) {
		// With fields id and ts, tables t and where_clause x=1, the result is SELECT `id`, `ts`
		// FROM t WHERE (id, ts) > (?, ?) AND (x=1) ORDER BY id, ts.
		StringBuilder query = new StringBuilder();

		List<String> stateCompare = new ArrayList<>();
		List<String> orderByList = new ArrayList<>();

		for (StateField field : config.stateFields)
		{
			// The state fields are compared as one row, so a later field only counts when the
			// earlier ones are equal
			stateCompare.add("?");
			orderByList.add(field.field);
		}

		query.append("SELECT `");
		query.append(String.join("`, `", config.db_query.fields)).append("` FROM ");
		query.append(String.join(", ", config.db_query.tables)).append(" WHERE ");

		query.append("(");
		query.append(String.join(", ", orderByList)).append(") > (");
		query.append(String.join(", ", stateCompare));
		query.append(")");

		// The extra condition is wrapped in parentheses so an OR inside it cannot bypass the state
		// comparison.
		if (config.db_query.where_clause != null)
		{
			query.append(" AND (").append(config.db_query.where_clause).append(")");
		}

		// Sorting by the state fields makes the final row the largest tuple, and main saves that
		// tuple as the next run's lower bound.
		query.append(" ORDER BY ").append(String.join(", ", orderByList));

		String sql = query.toString();
		logger.info("Building SQL Query: " + sql);
		return sql;
	}
}
