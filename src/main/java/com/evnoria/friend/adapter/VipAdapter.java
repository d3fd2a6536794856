/*
 * Binds VipInfo entries into custom_vip rows showing the name, an online marker and a Glide-loaded
 * profile picture. Tapping the row opens ProfileUser for that user. Entries whose getVip() is true
 * also show txt_add_vip, which calls Vip on the hosting Main activity, so the adapter must be
 * built with a Main instance when such entries can appear.
 */
package com.evnoria.friend.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evnoria.friend.R;
import com.evnoria.friend.activity.Main;
import com.evnoria.friend.activity.ProfileUser;
import com.evnoria.friend.model.VipInfo;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class VipAdapter extends RecyclerView.Adapter<VipAdapter.ViewHolder> {


    private List<VipInfo> mContacts;
    private Activity act;
    /**
     * Overwritten by each ViewHolder constructor with the row it wraps.
     */
    private View view;
    /**
     * Set at the start of each bind to the holder being filled; the rest of onBindViewHolder
     * writes through this field.
     */
    private ViewHolder viewHolder;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txt_add_vip;
        public SelectableRoundedImageView img_profile;
        public ImageView img_check;
        public ImageView img_online;
        public TextView txt_name;
        public LinearLayout li_vip;


        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            txt_add_vip = view.findViewById(R.id.txt_add_vip);
            img_profile = view.findViewById(R.id.img_profile);
            img_check = view.findViewById(R.id.img_check);
            img_online = view.findViewById(R.id.img_online);
            txt_name = view.findViewById(R.id.txt_name);
            li_vip = view.findViewById(R.id.li_vip);
        }
    }

    public VipAdapter(Activity act,List<VipInfo> contacts) {
        mContacts = contacts;
        this.act = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.custom_vip, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final VipInfo vipInfo = mContacts.get(position);

        viewHolder = holder;

        viewHolder.txt_name.setText(vipInfo.getUsername());

        // An online value of 0 shows repeat_grid21; any other value shows repeat_grid20.
        if (vipInfo.getOnline() == 0)
        {
            viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
        }else
        {
            viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
        }

        Glide.with(act)
                .load(vipInfo.getPic())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.img_profile);

        // The listener is replaced on each bind, so the "id" extra comes from the entry most
        // recently bound to this row.
        viewHolder.li_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, ProfileUser.class);
                intent.putExtra("id",vipInfo.getId());
                act.startActivity(intent);
            }
        });

        // A GONE label leaves the layout and gets no taps, so Vip can be reached only from rows
        // whose getVip() is true. Visibility is set on every bind because a recycled row keeps its
        // last setting.
        if (vipInfo.getVip())
        {
            viewHolder.txt_add_vip.setVisibility(View.VISIBLE);
        }else
        {
            viewHolder.txt_add_vip.setVisibility(View.GONE);
        }

        // The listener is attached whatever the visibility, and the cast to Main happens only when
        // the click fires.
        viewHolder.txt_add_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ((Main)act).Vip();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
