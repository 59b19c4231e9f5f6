/*
 * Holds the settings read from JSON: connection, query, state fields, and the state and output
 * directories; keys left out keep these defaults.
 */
package com.braderia.calm.DBExport.config;

import java.util.List;

public class Config
{
	public String db_url = "jdbc:mysql://localhost/database";
	public String db_user = "guest";
	public String db_pass = "guest123";
	public Query db_query;
	public List<StateField> stateFields;
	public String stateDir = "/var/run/calm-db-export";
	public String outDir = "/var/log/calm-server/db-export";
}
