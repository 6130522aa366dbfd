/*
 * Adapts a list of sections to horizontally laid-out text labels, one label per section showing
 * its title. Label views are recycled through a holder tag, and the text colour is styled only
 * when a label is first inflated.
 */
package com.ralsavia.readers.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.ralsavia.reader.util.TextStyler;
import com.ralsavia.reader.model.Section;
import com.ralsavia.reader.view.PPTextView;
import com.ralsavia.readers.R;

import java.util.List;

public class SectionAdapter extends BaseAdapter {

    private final List<Section> sections;
    private final Activity activity;
    private final TextStyler styler;

    public SectionAdapter(List<Section> sections, Activity activity, TextStyler styler) {
        this.sections = sections;
        this.activity = activity;
        this.styler = styler;
    }
    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only as stable and unique as Section's hashCode; equal-hashing sections share
        // an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PPTextView view;
        // A recycled view already carries its colour and layout params, so only new views are
        // styled and configured.
        if(convertView == null) {
            ViewHolder holder = new ViewHolder();
            view = (PPTextView) activity.getLayoutInflater().inflate(R.layout.reader_section_label, parent, false);
            styler.applyTextColor(activity.getResources(), "ui-panels-text", R.color.panels_text, view);
            // Gallery params let each label size to its own title inside a Gallery parent.
            view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.label = view;
            view.setTag(holder);
        } else {
            view = ((ViewHolder)convertView.getTag()).label;
        }

        // The title is set on every call, so a recycled label never shows the previous section's
        // text.
        view.setText(sections.get(position).getTitle());

        return view;
    }

    private static class ViewHolder {
        PPTextView label;
    }
}
