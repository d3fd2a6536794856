/*
 * Binds each UserChat in the supplied list to a custom_user row in a RecyclerView. Each row shows
 * the name, a preview of the last message, its date, an online marker, a VIP check, an unseen
 * count and a profile picture loaded by Glide. GetType decides whether the preview becomes a
 * localized label for audio, image, video or file messages. Tapping a row opens Chat with the user
 * id, type and room as extras. A long press passes the same three values to DialogMenu on the
 * hosting Main activity, so the adapter must be built with a Main instance.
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
import com.evnoria.friend.activity.Chat;
import com.evnoria.friend.activity.Main;
import com.evnoria.friend.model.Prefs;
import com.evnoria.friend.model.UserChat;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class UserChatAdapter extends RecyclerView.Adapter<UserChatAdapter.ViewHolder> {

    /**
     * Backing list, read by reference: its size is the item count and bind looks items up by
     * position, so changes show only after the caller notifies the adapter.
     */
    private List<UserChat> mContacts;
    private Activity act;
    /**
     * Overwritten by every ViewHolder constructor with the row it just wrapped, so it only holds
     * the most recently created row.
     */
    private View view;
    /**
     * Set at the start of each bind to the holder being filled; the rest of onBindViewHolder
     * writes through this field.
     */
    private ViewHolder viewHolder;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView img_check;
        public SelectableRoundedImageView img_profile;
        public ImageView img_online;
        public TextView txt_name;
        public TextView txt_type_end;
        public TextView txt_data;
        public TextView txt_unseen;
        public LinearLayout li_user_chat;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            img_check = view.findViewById(R.id.img_check);
            img_profile = view.findViewById(R.id.img_profile);
            img_online = view.findViewById(R.id.img_online);
            txt_name = view.findViewById(R.id.txt_name);
            txt_type_end = view.findViewById(R.id.txt_type_end);
            txt_data = view.findViewById(R.id.txt_data);
            txt_unseen = view.findViewById(R.id.txt_unseen);
            li_user_chat = view.findViewById(R.id.li_user_chat);
        }
    }

    public UserChatAdapter(Activity act,List<UserChat> contacts) {
        mContacts = contacts;
        this.act = act;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.custom_user, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final UserChat userChat = mContacts.get(position);

        viewHolder = holder;

        // A new Prefs is created on each bind and given the activity through Main before
        // GetSubscription is read from it.
        Prefs prefs = new Prefs();

        prefs.Main(act);

        viewHolder.txt_name.setText(userChat.getUsername());

        // GetType is evaluated anew in each branch. A message "photo.jpg" yields "image" and shows
        // the pic label, while plain text such as "hello" yields "" and falls through to the raw
        // message.
        if (GetType(userChat.getMessage()).equals("audio"))
        {
            viewHolder.txt_type_end.setText(act.getString(R.string.voice_meesage));
        }else if (GetType(userChat.getMessage()).equals("image"))
        {
            viewHolder.txt_type_end.setText(act.getString(R.string.pic));
        }else if (GetType(userChat.getMessage()).equals("video"))
        {
            viewHolder.txt_type_end.setText(act.getString(R.string.video));
        }else if (GetType(userChat.getMessage()).equals("application"))
        {
            viewHolder.txt_type_end.setText(act.getString(R.string.file));
        }else
        {
            viewHolder.txt_type_end.setText(userChat.getMessage());
        }

        viewHolder.txt_data.setText(userChat.getData());

        // With the subscription flag set, users "11" and "12" get repeat_grid21 whatever their
        // online value. Every other user, and every user when the flag is off, gets repeat_grid21
        // when getOnline() is 0 and repeat_grid20 otherwise.
        if (prefs.GetSubscription())
        {
            String id = userChat.getUser_id();

            if (id.equals("11") || id.equals("12"))
            {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
            }else
            {
                if (userChat.getOnline() == 0)
                {
                    viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
                }else
                {
                    viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
                }
            }

        }else
        {
            if (userChat.getOnline() == 0)
            {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
            }else
            {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
            }
        }

        if (userChat.getVip() == 0)
        {
            viewHolder.img_check.setVisibility(View.GONE);
        }else
        {
            viewHolder.img_check.setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps the badge's space in the layout, unlike the GONE used for the VIP check.
        // Resetting the text to "0" stops a recycled row from keeping an earlier count.
        if (userChat.getUnseen() == 0)
        {
            viewHolder.txt_unseen.setVisibility(View.INVISIBLE);
            viewHolder.txt_unseen.setText("0");
        }else
        {
            viewHolder.txt_unseen.setVisibility(View.VISIBLE);
            viewHolder.txt_unseen.setText(String.valueOf(userChat.getUnseen()));
        }

        Glide.with(act)
                .load(userChat.getPic())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.img_profile);

        // The listener is replaced on each bind, so the "id", "type" and "room" extras come from
        // the item most recently bound to this row.
        viewHolder.li_user_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act,Chat.class);
                intent.putExtra("id",userChat.getUser_id());
                intent.putExtra("type",userChat.getType());
                intent.putExtra("room",userChat.getRoom());
                act.startActivity(intent);
            }
        });

        // Returning true consumes the long press, so the click listener does not also fire. The
        // cast requires the adapter's activity to be Main.
        viewHolder.li_user_chat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ((Main)act).DialogMenu(userChat.getUser_id(),userChat.getRoom(),userChat.getType());

                return true;
            }
        });
    }

    // Classifies a message by the file extension it contains; "" for plain text.
    public String GetType(String file_name)
    {
        String type ="";


        // Tests run in order on substrings anywhere in the text, not only at its end. "a.png.mp3"
        // passes the image test first and gives "image", "notes.docx" gives "application", and
        // "file.move" contains ".mov" and gives "video". file_name must be non-null, because
        // contains is called on it.
        if (file_name.contains(".png") || file_name.contains(".jpg") || file_name.contains(".jpeg"))
        {
            type = "image";

        }else if (file_name.contains(".3gpp") || file_name.contains(".mp3")  || file_name.contains(".wma") || file_name.contains(".ogg") || file_name.contains(".aac"))
        {
            type = "audio";

        }else if (file_name.contains(".mp4") || file_name.contains(".avi")  || file_name.contains(".webm") || file_name.contains(".mov") || file_name.contains(".wmv") || file_name.contains(".mkv"))
        {
            type = "video";
        }else if (file_name.contains(".pdf") || file_name.contains(".txt")  || file_name.contains(".docx") || file_name.contains(".doc") || file_name.contains(".rtf") || file_name.contains(".log") || file_name.contains(".apk"))
        {
            type = "application";
        }

        // Unmatched text keeps the initial empty string, which onBindViewHolder treats as a plain
        // text message.
        return type;

    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
