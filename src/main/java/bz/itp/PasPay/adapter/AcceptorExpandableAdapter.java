/*
 * Feeds an ExpandableListView whose groups are string maps and whose children are comma-separated
 * strings. A group's "prcsCode" value is the key for its list of children in the children map, and
 * its "title" value is the header text. A child's field count picks both its view type and its
 * layout: 9 fields use the acceptor row, 8 the terminal row and 6 the Sheba row. In all three
 * branches the status field is split on "#", and its first piece chooses the active or inactive
 * color.
 */
package bz.itp.PasPay.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import bz.itp.PasPay_ITP.R;

import java.util.HashMap;
import java.util.List;

public class AcceptorExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<HashMap<String, String>> groups;
    /**
     * Keyed by the groups' "prcsCode" values; every group's code must have an entry here, or
     * getChild and getChildrenCount throw a NullPointerException.
     */
    private HashMap<String, List<String>> children;

    private Typeface font;

    public AcceptorExpandableAdapter(Context context, List<HashMap<String, String>> groups, HashMap<String, List<String>> childs) {

        this.context = context;
        this.groups = groups;
        this.children = childs;

        // Loaded once from assets and applied to each child text view on every bind.
        font = Typeface.createFromAsset(context.getAssets(), "font/b_yekan.ttf");

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two-step lookup: the group position gives its prcsCode, the prcsCode gives the child
        // list, and the child index selects from that list.
        return children.get(groups.get(groupPosition).get("prcsCode")).get(childPosition);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Matches the four values getChildType returns, so the list keeps a separate recycling
        // pool for each layout.
        return 4;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // String.split drops trailing empty strings, so "a,b,,,," counts as 2 fields, not 6, and
        // falls into type 3.
        int length = ((String) getChild(groupPosition, childPosition)).split(",").length;
        if (length == 9) {
            return 0;
        } else if (length == 8) {
            return 1;
        } else if (length == 6) {
            return 2;
        }
        return 3;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String listId = (String) getChild(groupPosition, childPosition);
        String[] parts = listId.split(",");

        TextView title, code, status;

        // Because getChildType gives each field count its own type, the list hands back as
        // convertView only a row of the same type, so its views can be reused without checking the
        // layout.
        if (parts.length == 9) {

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_item_acceptor, null);
            }


            title = convertView.findViewById(R.id.tvTitle);
            title.setTypeface(font);
            code = convertView.findViewById(R.id.tvCode);
            code.setTypeface(font);
            status = convertView.findViewById(R.id.tvStatus);
            status.setTypeface(font);

            title.setText(parts[1]);
            code.setText(parts[0]);
            status.setText(parts[7]);
            int color = context.getResources().getColor(R.color.ActiveState);
            String part = parts[7];
            // For a status field of "1#x" the first piece is "1" and the text stays in the
            // ActiveState color; "0#x" or "2" switch it to DeActiveState. The whole field,
            // including the part after "#", is still shown as text.
            String[] partsOfState = part.split("#");
            if (!partsOfState[0].equalsIgnoreCase("1")) {
                color = context.getResources().getColor(R.color.DeActiveState);
            }

            status.setTextColor(color);

        } else if (parts.length == 8) {

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_item_terminal, null);
            }

            title = convertView.findViewById(R.id.tvTitle);
            title.setTypeface(font);
            code = convertView.findViewById(R.id.tvCode);
            code.setTypeface(font);
            status = convertView.findViewById(R.id.tvStatus);
            status.setTypeface(font);

            title.setText(parts[6]);
            code.setText(parts[1]);
            status.setText(parts[7]);
            int color = context.getResources().getColor(R.color.ActiveState);
            String part = parts[7];
            String[] partsOfState = part.split("#");
            if (!partsOfState[0].equalsIgnoreCase("1")) {
                color = context.getResources().getColor(R.color.DeActiveState);
            }

            status.setTextColor(color);
        } else if (parts.length == 6) {

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_item_sheba, null);
            }

            title = convertView.findViewById(R.id.tvTitle);
            title.setTypeface(font);
            code = convertView.findViewById(R.id.tvCode);
            code.setTypeface(font);
            status = convertView.findViewById(R.id.tvStatus);
            status.setTypeface(font);

            // The six-field layout takes its title, code and status from positions 2, 3 and 5,
            // unlike the other two layouts.
            title.setText(parts[2]);
            code.setText(parts[3]);
            status.setText(parts[5]);
            int color = context.getResources().getColor(R.color.ActiveState);
            String part = parts[5];
            String[] partsOfState = part.split("#");
            if (!partsOfState[0].equalsIgnoreCase("1"))
                color = context.getResources().getColor(R.color.DeActiveState);

            status.setTextColor(color);

        }

        // For a field count other than 9, 8 or 6 (type 3), no branch runs and convertView is
        // returned as it was passed in.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groups.get(groupPosition).get("prcsCode")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group reports id 0; with hasStableIds false, the list does not rely on these ids.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HashMap<String, String> group = (HashMap<String, String>) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.acceptor_system_list_group, null);
        }

        TextView header = convertView.findViewById(R.id.tvHeader);
        header.setText(group.get("title"));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
