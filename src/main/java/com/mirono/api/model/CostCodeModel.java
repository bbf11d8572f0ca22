/*
 * A site's cost code; toString returns only the code, for display in pickers and lists.
 */
package com.mirono.api.model;

public class CostCodeModel {

	public String cost_code_id;
	public String location_id;
	public String cost_code;
	public String description;

	@Override
	public String toString() {
		return cost_code;
	}

}
