/*
 * Holds one conference row's views and fills them from a SmallConfInfo. A tap anywhere on the row
 * reports that item's QR code. No tap is reported before setItem has run, because the click
 * listener is attached there. The logo view is shown and loaded through Glide only when the item
 * has a non-empty logo string; otherwise it is hidden.
 */
package club.syrotor.syrotor.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import club.syrotor.syrotor.R;
import club.syrotor.syrotor.misc.HelperFactory;
import club.syrotor.syrotor.model.SmallConfInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class SmallConfViewHolder extends RecyclerView.ViewHolder {
    private View mainView;
    private ImageView imgLogo;
    private TextView tvConfName;
    private SmallConfInfo item;
    private SmallConfAdapterInterface onClickListener;

    SmallConfViewHolder(View view, SmallConfAdapterInterface onClickListener) {
        super(view);
        this.tvConfName = view.findViewById(R.id.tvConfInfo);
        this.imgLogo = view.findViewById(R.id.imgLogo);
        this.onClickListener = onClickListener;
        this.mainView = view;
    }

    public void setItem(SmallConfInfo item) {
        this.item = item;
        tvConfName.setText(this.item.getName());
        if((this.item.getLogo() != null) && (!this.item.getLogo().isEmpty()))         {
            this.imgLogo.setVisibility(View.VISIBLE);
            // Glide loads with the context from HelperFactory, not the row view's context, and
            // asks for the image at 600 by 200 pixels.
            Glide.with(HelperFactory.getContext()).load(this.item.getLogo()).apply(new RequestOptions().override(600, 200)).into(imgLogo);
        } else {
            this.imgLogo.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on each bind. It reads the item field at tap time,
        // so it reports the most recently bound item's QR code.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickListener != null) {
                    onClickListener.clicked(item.getQrCode());
                }
            }
        });
    }
}
