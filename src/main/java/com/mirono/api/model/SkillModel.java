/*
 * A skill, by id and name; isMySkill starts as false.
 */
package com.mirono.api.model;

public class SkillModel extends BaseModel {
	public String skill_id;
	public String skill_name;
	public Boolean isMySkill = false;
}
