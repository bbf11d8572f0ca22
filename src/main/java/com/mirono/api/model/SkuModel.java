/*
 * A purchasable product: product id, device, title, description and price text.
 */
package com.mirono.api.model;

public class SkuModel extends BaseModel {
	
	public String id;
	public String device;
	public String product_id;
	public String title;
	public String description;
	public String price;
	
}
