/*
 * Binds a list of Lang items to list rows. Each row shows the item's title and shows a check mark
 * only when the item's ISO code equals the string given at construction. Each row view is inflated
 * once and keeps its views in a ViewHolder stored as its tag, so a reused row only needs new text
 * and a new check visibility.
 */
package club.syrotor.syrotor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import club.syrotor.syrotor.R;
import club.syrotor.syrotor.model.Lang;

import java.util.List;

public class LangAdapter extends ArrayAdapter<Lang> {
    private final List<Lang> list;
    private final Context context;
    private final String checked;
    private String LOG_TAG = getClass().getCanonicalName();

    public LangAdapter(Context context, List<Lang> list, String checked) {
        super(context, R.layout.fragment_lang, list);
        this.context = context;
        this.list = list;
        this.checked = checked;
    }

    static class ViewHolder {
        protected TextView tvName;
        protected ImageView imgCheck;
    }

    /**
     * Returns zero rows when the adapter was built with a null list, so the superclass count is
     * never asked for.
     */
    public int getCount() {
        if (list == null) return 0;
        return super.getCount();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            rowView = inflater.inflate(R.layout.fragment_lang, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvName = rowView.findViewById(R.id.tvName);
            viewHolder.imgCheck = rowView.findViewById(R.id.imgCheck);



            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        // equals is called on the item's ISO code, so a null code throws; a null checked string
        // leaves every check hidden.
        if (list.get(position).getIso().equals(checked)) {
            holder.imgCheck.setVisibility(View.VISIBLE);
        }
        else {
            // Both branches set the visibility because a reused row may still show the check from
            // the item it showed before.
            holder.imgCheck.setVisibility(View.GONE);
        }
        holder.tvName.setText(list.get(position).getTitle());


        return rowView;
    }
}
