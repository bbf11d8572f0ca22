/*
 * Builds a skill list for the signed-in user. Called without params, it merges the user's skills
 * into the full catalogue from getAllSkills, keyed by skill_id, and flags the user's entries with
 * isMySkill. Called with params, it returns only the user's skills. onPostExecute shows exceptions
 * in a dialog, passes non-null lists to onSuccess and ignores null.
 */
package com.mirono.task;

import android.content.Context;

import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.api.model.SkillModel;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class GetSkillsTask extends Task {

	public GetSkillsTask(Context context, String title, String message,
			boolean isCancelable) {
		super(context, title, message, isCancelable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		Object result = null;

		try {
			Session session = new Session(mContext);

			Api api = new Api();
			
			ArrayList<SkillModel> mySkills = null;
			// A failure here is printed and swallowed so the catalogue can still load; result and
			// mySkills then stay null.
			try {
				mySkills = (ArrayList<SkillModel>) api.getSkillsByUser(session.get("user_id"));
				result = mySkills;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (params == null || params.length < 1) {
				ArrayList<?> allSkills = api.getAllSkills();
				
				Map<String, SkillModel> skillsMap = new HashMap<String, SkillModel>();
				for (Object objSkill : allSkills) {
					SkillModel skill = ((SkillModel)objSkill);
					skillsMap.put(skill.skill_id, skill);
				}
				
				// The user's skills are put after the catalogue, so on a shared skill_id the
				// flagged entry replaces the catalogue one. For example, catalogue {a,b} plus own
				// {b} gives a and b with isMySkill set.
				if (result != null) {
					
					for (Object objSkill : mySkills) {
						SkillModel skill = ((SkillModel)objSkill);
						skill.isMySkill = true;
						skillsMap.put(skill.skill_id, skill);
					}
				}
				
				// The list follows HashMap key order, which is unspecified and need not match
				// either source list.
				ArrayList<SkillModel> skills = new ArrayList<SkillModel>();
				
				Iterator<String> it = skillsMap.keySet().iterator();

				while (it.hasNext()) {
					String key = it.next();
					skills.add( skillsMap.get(key) );
				}

				result = skills;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = ex;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (result != null && result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else if (result != null)
			onSuccess((ArrayList<SkillModel>) result);
	}

	public abstract void onSuccess(ArrayList<SkillModel> skills);
}
