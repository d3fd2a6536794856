/*
 * Binds UserSearch results into custom_search rows with name, age line, city, an online marker and
 * a Glide-loaded profile picture. Each row has two touch targets. The comment icon asks the
 * hosting Search activity to SendChat to that user, so the adapter must be built with a Search
 * instance. The profile area opens ProfileUser with the user id in the "id" extra.
 */
package com.evnoria.friend.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evnoria.friend.R;
import com.evnoria.friend.activity.ProfileUser;
import com.evnoria.friend.activity.Search;
import com.evnoria.friend.model.UserSearch;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.ViewHolder> {


    private List<UserSearch> mContacts;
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

        public SelectableRoundedImageView img_profile;
        public ImageView img_online;
        public TextView txt_name;
        public TextView txt_age;
        public TextView txt_city;
        public ImageView img_comment;
        public RelativeLayout re_profile;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            img_profile = view.findViewById(R.id.img_profile);
            img_online = view.findViewById(R.id.img_online);
            txt_name = view.findViewById(R.id.txt_name);
            txt_age = view.findViewById(R.id.txt_age);
            txt_city = view.findViewById(R.id.txt_city);
            img_comment = view.findViewById(R.id.img_comment);
            re_profile = view.findViewById(R.id.re_profile);
        }
    }

    public UserSearchAdapter(Activity act,List<UserSearch> contacts) {
        mContacts = contacts;
        this.act = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.custom_search, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final UserSearch userSearch = mContacts.get(position);

        viewHolder = holder;

        viewHolder.txt_name.setText(userSearch.getUsername());
        // The age line is the localized age label, a space and the value, so an age of 25 shows
        // the label followed by " 25".
        viewHolder.txt_age.setText(act.getString(R.string.age) + " " + userSearch.getAge());
        viewHolder.txt_city.setText(userSearch.getCity());
        // An online value of 0 shows repeat_grid21. Any other value, negatives included, shows
        // repeat_grid20.
        if (userSearch.getOnline() == 0)
        {
            viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
        }else
        {
            viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
        }

        // With AUTOMATIC, Glide chooses what to cache on disk based on where getPic() points.
        Glide.with(act)
                .load(userSearch.getPic())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.img_profile);

        // Both listeners are replaced on every bind, so a recycled row acts on the user bound to
        // it last. The cast to Search happens only when the icon is tapped.
        viewHolder.img_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Search)act).SendChat(userSearch.getId());
            }
        });

        viewHolder.re_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act,ProfileUser.class);
                intent.putExtra("id",userSearch.getId());
                act.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
