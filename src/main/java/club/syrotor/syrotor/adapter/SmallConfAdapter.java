/*
 * Supplies SmallConfInfo items to a RecyclerView and creates one SmallConfViewHolder per row. Each
 * holder gets the listener stored here at the moment it is created, not the adapter itself. A
 * listener set after holders exist therefore does not reach those holders. The adapter's own
 * clicked method passes a QR code to the listener when one is set.
 */
package club.syrotor.syrotor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import club.syrotor.syrotor.R;
import club.syrotor.syrotor.model.SmallConfInfo;

import java.util.List;

public class SmallConfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SmallConfAdapterInterface {
    private List<SmallConfInfo> items;
    private SmallConfAdapterInterface onClickListener;

    public SmallConfAdapter(List<SmallConfInfo> items) {
        this.items = items;
    }

    public void setOnClickListener(SmallConfAdapterInterface onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        View view = inflater.inflate(R.layout.fragment_conference, parent, false);
        return new SmallConfViewHolder(view, this.onClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SmallConfViewHolder viewHolder = (SmallConfViewHolder)holder;
        // Marks the holder non-recyclable, so RecyclerView does not return it to its pool for
        // reuse at other positions.
        viewHolder.setIsRecyclable(false);
        viewHolder.setItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        // Throws if the list passed to the constructor was null.
        return this.items.size();
    }

    @Override
    public void clicked(String qrCode) {
        if(this.onClickListener != null) {
            this.onClickListener.clicked(qrCode);
        }
    }
}
