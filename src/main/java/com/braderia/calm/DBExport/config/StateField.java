/*
 * Names a column that marks the resume position and gives its type: int, long or date.
 */
package com.braderia.calm.DBExport.config;

public class StateField
{
	public String type;
	public String field;
}
