/*
 * Lists courses in an adapter view, one row_course row per course. Each row shows the departure
 * date and time with the course status on its first line and the departure place (du) on its
 * second. Inflated rows are reused when the list passes them back, and a holder stored in the
 * row's tag keeps the two text views so they are looked up only once per row.
 */
package com.quabevik.myapplication;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quabevik.myapplication.entity.Course;

import java.util.Date;
import java.util.List;

public class CourseAdapter extends ArrayAdapter<Course> {
    public CourseAdapter(Context context, List<Course> commandes) {
        // Resource id 0 is never used because getView inflates row_course itself.
        super(context, 0, commandes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_course, parent, false);
        }
        // Lookup view for data population

        CourseViewHolder viewHolder = (CourseViewHolder) convertView.getTag();
        // A recycled row already carries its holder in its tag, so the lookup runs only for newly
        // inflated rows.
        if (viewHolder == null) {
            viewHolder = new CourseViewHolder();
            viewHolder.pseudo = convertView.findViewById(R.id.pseudo);
            viewHolder.text = convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        }

        Course course = getItem(position);

        // dateDepart is read as epoch milliseconds and shown as day/month then 24-hour time, with
        // no year.
        CharSequence charSequence = DateFormat.format("dd/MM HH:mm", new Date(course.dateDepart).getTime());

        viewHolder.pseudo.setText(charSequence + " " + course.stat);
        viewHolder.text.setText(course.du);
        return convertView;
    }

    // View lookup cache
    private class CourseViewHolder {
        public TextView pseudo;
        public TextView text;
    }
}
