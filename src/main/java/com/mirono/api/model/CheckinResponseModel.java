/*
 * A new check-in id and its cost codes; cost_codesElementType names the element class of the list.
 */
package com.mirono.api.model;

import java.util.ArrayList;

public class CheckinResponseModel {

	public String check_in_id;
	public ArrayList<CostCodeModel> cost_codes;
	
	public Class<?> cost_codesElementType() { return CostCodeModel.class; }

}
