/*
 * Describes the exported columns, the source tables and an optional extra filter condition.
 */
package com.braderia.calm.DBExport.config;

import java.util.List;

public class Query
{
	public List<String> fields;
	public List<String> tables;
	public String where_clause;
}
