/*
 * Shows each SkillModel's skill_name as one text row, using the models list and context inherited
 * from BaseListAdapter.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.SkillModel;

public class SkillsGridAdapter extends BaseListAdapter<SkillModel> {

    class ViewHolder {
        public int position;
        public TextView skills;
    }

    public SkillsGridAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and given its holder; a recycled row already keeps its holder
        // in the tag and just gets new text.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_skills, null);
            final ViewHolder holder = new ViewHolder();
            holder.skills = (TextView) convertView.findViewById(R.id.txt_user_skill);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        SkillModel model = models.get(position);
        holder.skills.setText(model.skill_name);
        return convertView;
    }

}
