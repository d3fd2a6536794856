/*
 * Binds UserLike entries into custom_user_like rows that show the name, a Glide-loaded profile
 * picture and an icon chosen by the entry's type. Tapping an entry of type "like" opens
 * ProfileUser for that user. Tapping any other type calls RemoveBlock on the hosting Setting
 * activity with the user id and the row position, so the adapter needs a Setting instance whenever
 * such entries exist.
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
import com.evnoria.friend.activity.ProfileUser;
import com.evnoria.friend.activity.Setting;
import com.evnoria.friend.model.UserLike;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class UserLikeAdapter extends RecyclerView.Adapter<UserLikeAdapter.ViewHolder> {

    private List<UserLike> mContacts;
    private Activity act;
    /**
     * Overwritten by each ViewHolder constructor with the row it wraps.
     */
    private View view;
    /**
     * Assigned in onCreateViewHolder to the most recently created holder; binding uses the holder
     * argument instead.
     */
    private ViewHolder viewHolder;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout li_like;
        public SelectableRoundedImageView img_profile;
        public TextView txt_name;
        public ImageView img_like;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            li_like = view.findViewById(R.id.li_like);
            img_profile = view.findViewById(R.id.img_profile);
            txt_name = view.findViewById(R.id.txt_name);
            img_like = view.findViewById(R.id.img_like);
        }
    }

    public UserLikeAdapter(Activity act,List<UserLike> contacts) {
        mContacts = contacts;
        this.act = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.custom_user_like, parent, false);

        viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final UserLike userLike = mContacts.get(position);


        // The comparison is exact and case-sensitive: "like" picks repeat_grid18, and anything
        // else, including "Like", picks repeat_grid27. getType() must be non-null.
        if (userLike.getType().equals("like"))
        {
            holder.img_like.setImageResource(R.drawable.repeat_grid18);
        }else
        {
            holder.img_like.setImageResource(R.drawable.repeat_grid27);
        }

        holder.txt_name.setText(userLike.getUsername());

        Glide.with(act)
                .load(userLike.getProfile())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.img_profile);

        // The listener is replaced on each bind and keeps the userLike and position of that bind.
        holder.li_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same type test as the icon decides the action, so the icon shown always
                // matches what a tap does.
                if (userLike.getType().equals("like"))
                {
                    Intent intent = new Intent(act,ProfileUser.class);
                    intent.putExtra("id",userLike.getUserId());
                    act.startActivity(intent);
                }else
                {
                 ((Setting)act).RemoveBlock(userLike.getUserId(),position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
