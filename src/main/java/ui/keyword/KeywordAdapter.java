/*
 * List adapter for keyword strings shown in KeywordActivity. Rows are inflated from
 * custom_keyword_list and recycled through a ViewHolder stored in the view tag. Labels are black
 * in edit mode and light gray otherwise. In edit mode, tapping a row's container asks the activity
 * to remove that keyword by its list position and then hide the keyboard. Each getCount call also
 * reports the count to the activity, so the context must be a KeywordActivity.
 */
package ui.keyword;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavalio.powerapp.chsbd.KeywordActivity;
import com.quavalio.powerapp.chsbd.R;

import java.util.ArrayList;

public class KeywordAdapter extends ArrayAdapter {
    /**
     * Read when a click happens, so toggling it changes existing rows' behaviour immediately,
     * while label colours update at the next getView.
     */
    public boolean editMode = false;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list that was handed to the superclass at construction. setItems replaces only this
     * field, and the count, items and rows of this adapter are all read from it.
     */
    private ArrayList items;
    private ViewHolder holder;

    public KeywordAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns null when there is no list. Otherwise a position outside the list throws from
     * ArrayList.get.
     */
    @Override
    public String getItem(int position) {
        if (items != null)
            return (String) items.get(position);
        else
            return null;
    }

    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as 0, and each call pushes the count to KeywordActivity, so the
        // activity's figure follows whatever the list last asked for.
        int count = items != null ? items.size() : 0;
        ((KeywordActivity) context).updateCount(count);
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.custom_keyword_list, parent, false);
            convertView.setTag(holder);
            holder.label = (TextView) convertView.findViewById(R.id.keyword_label);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            // The listener is attached once per inflated row and works out the position at click
            // time, because rows are recycled and a position captured here would point at a
            // different keyword later.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editMode) {
                        // Walks up from the container: its parent is the row, whose parent is a
                        // LinearLayout inside the ListView. The layout must keep exactly this
                        // nesting, or the casts throw.
                        View parent = (View) view.getParent();
                        LinearLayout grandParent = (LinearLayout) parent.getParent();
                        ListView listView = (ListView) grandParent.getParent();
                        int rowPosition = listView.getPositionForView(parent);
                        ((KeywordActivity) context).removeKeyword(rowPosition);
                        ((KeywordActivity) context).hideKeyboard();
                    }
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String label = (String) items.get(position);
        // A null label leaves the recycled row's previous text in place.
        if (label != null)
            holder.label.setText(label);

        if (!editMode) {
            holder.label.setTextColor(Color.LTGRAY);
        } else {
            holder.label.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    /**
     * Caches the row's views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout container;
        TextView label;
    }
}
