/*
 * Stand-in for astickyheader's SimpleSectionedListAdapter (dev.dworks.libs.astickyheader; library
 * not served): only the members this app calls. Wraps a BaseAdapter and puts a header row
 * (inflated from the section layout, its text view showing the section title) before each
 * section's first position; the other rows are the base adapter's, positions mapped past the headers.
 */
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;

public class SimpleSectionedListAdapter extends BaseAdapter {

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final BaseAdapter baseAdapter;
    private final LayoutInflater inflater;
    private final int sectionResourceId;
    private final int headerTextViewResId;
    private Section[] sections = new Section[0];

    public SimpleSectionedListAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId, int headerTextViewResId) {
        this.baseAdapter = baseAdapter;
        this.inflater = LayoutInflater.from(context);
        this.sectionResourceId = sectionResourceId;
        this.headerTextViewResId = headerTextViewResId;
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setSections(Section... sections) {
        this.sections = sections.clone();
        Arrays.sort(this.sections, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i].sectionedPosition = this.sections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    /** Index of the section whose header stands at this position, or -1. */
    private int sectionAt(int position) {
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].sectionedPosition == position) {
                return i;
            }
        }
        return -1;
    }

    /** The base adapter's position of a (non-header) row. */
    private int toBasePosition(int position) {
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition > position) {
                break;
            }
            offset++;
        }
        return position - offset;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount() + sections.length;
    }

    @Override
    public Object getItem(int position) {
        int section = sectionAt(position);
        return section >= 0 ? sections[section].title : baseAdapter.getItem(toBasePosition(position));
    }

    @Override
    public long getItemId(int position) {
        int section = sectionAt(position);
        return section >= 0 ? Integer.MAX_VALUE - section : baseAdapter.getItemId(toBasePosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) >= 0 ? baseAdapter.getViewTypeCount() : baseAdapter.getItemViewType(toBasePosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return baseAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return sectionAt(position) < 0 && baseAdapter.isEnabled(toBasePosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = sectionAt(position);
        if (section < 0) {
            return baseAdapter.getView(toBasePosition(position), convertView, parent);
        }
        View header = convertView != null ? convertView : inflater.inflate(sectionResourceId, parent, false);
        ((TextView) header.findViewById(headerTextViewResId)).setText(sections[section].title);
        return header;
    }
}
