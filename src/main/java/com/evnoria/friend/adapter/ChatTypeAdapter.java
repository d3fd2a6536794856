/*
 * Binds a list of chat items to six row layouts: own and friend text, own and friend files, and
 * own and friend images, each picked by the item's viewId. Binding also fires requests: items
 * whose type is "send" or "edit" start their upload or edit once, friend items in seen state 1 are
 * reported as seen, and friend files already stored locally are deleted on the server. Request
 * outcomes go back to the host activity, cast to Chat, through UpdateItem, UpdateSeen and
 * RemoveItem. One shared MediaPlayer plays one audio row at a time, tracked by playingPosition and
 * playingHolder, while a Handler moves that row's seek bar every 100 ms. Tapping a row opens a
 * menu dialog for reply, edit or delete.
 */
package com.evnoria.friend.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evnoria.friend.App;
import com.evnoria.friend.R;
import com.evnoria.friend.activity.Chat;
import com.evnoria.friend.api.ApiInterface;
import com.evnoria.friend.api.RetrofitClient;
import com.evnoria.friend.api.RetrofitClientSocket;
import com.evnoria.friend.model.ChatType;
import com.evnoria.friend.model.Prefs;
import com.evnoria.friend.model.ServerData;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.joooonho.SelectableRoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The adapter is its own Handler.Callback, so the seek-bar tick messages posted to uiUpdateHandler
 * come back into handleMessage on this same object.
 */
public class ChatTypeAdapter extends RecyclerView.Adapter<ChatTypeAdapter.ViewHolder> implements Handler.Callback {

    /**
     * Backing list, read by position in onBindViewHolder and getItemViewType. The adapter changes
     * items in place (type, seen, li_view flags) but never adds or removes entries itself.
     */
    private List<ChatType> mContacts;
    private View view;
    private Activity act;
    /**
     * The only message code handleMessage reacts to. Any other code returns false and is left to
     * the Handler.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 1845;
    /**
     * Null when nothing is loaded. Created in startMediaPlayer and set back to null by
     * releaseMediaPlayer, so code that touches it must expect both states.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Handler that carries the repeating seek-bar messages. Messages are cancelled with
     * removeMessages when the playing row stops or pauses.
     */
    private Handler uiUpdateHandler;
    /**
     * Adapter position of the audio row that owns mediaPlayer, or -1 when none does. Binding
     * compares it with the bound position to decide whether a recycled holder shows live playback.
     */
    private int playingPosition;
    /**
     * Holder that the seek-bar ticks write to. It is reassigned when the playing position is
     * rebound into another recycled holder, so updates keep reaching the visible row.
     */
    private ViewHolder playingHolder;
    /**
     * Holds the holder last made by onCreateViewHolder. For a view type that matches no branch it
     * still holds the previous holder, which is then returned again.
     */
    private ViewHolder viewHolder;
    /**
     * The six VIEW_ codes serve both as ChatType viewId values and as RecyclerView view types.
     * They must stay distinct from each other, because getItemViewType and onBindViewHolder
     * compare them with ==.
     */
    private int VIEW_My = 100000;
    private int VIEW_Friend = 200000;
    private int VIEW_File_Friend = 300000;
    private int VIEW_File_My = 400000;
    private int VIEW_Image_My = 500000;
    private int VIEW_Image_User = 600000;

    /**
     * The activity passed in must be a Chat, since nearly every callback casts act to Chat. The
     * list is kept by reference, not copied.
     */
    public ChatTypeAdapter(Activity act, List<ChatType> contacts) {
        mContacts = contacts;
        this.act = act;
        playingPosition = -1;
        // The no-argument Handler binds to the looper of the thread that builds the adapter, and
        // handleMessage updates views, so the adapter must be built on the UI thread.
        uiUpdateHandler = new Handler(this);
    }


    /**
     * Inflates the layout that matches the view type from getItemViewType. Each branch builds a
     * ViewHolder, which looks up every known child id; ids a layout lacks stay null in the holder.
     */
    @Override
    public ChatTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The if-chain checks viewType against each code in turn. For example, 300000 inflates
        // custom_file_user and 400000 inflates custom_file_my.
        if (viewType == VIEW_My) {
            View contactView = inflater.inflate(R.layout.custom_chat_my, parent, false);
            viewHolder = new ChatTypeAdapter.ViewHolder(contactView);
        } else if (viewType == VIEW_Friend) {
            View contactView = inflater.inflate(R.layout.custom_chat_friend, parent, false);
            viewHolder = new ChatTypeAdapter.ViewHolder(contactView);
        } else if (viewType == VIEW_File_Friend) {
            View contactView = inflater.inflate(R.layout.custom_file_user, parent, false);
            viewHolder = new ChatTypeAdapter.ViewHolder(contactView);
        } else if (viewType == VIEW_File_My) {
            View contactView = inflater.inflate(R.layout.custom_file_my, parent, false);
            viewHolder = new ChatTypeAdapter.ViewHolder(contactView);
        } else if (viewType == VIEW_Image_My) {
            View contactView = inflater.inflate(R.layout.custom_image_my, parent, false);
            viewHolder = new ChatTypeAdapter.ViewHolder(contactView);
        } else if (viewType == VIEW_Image_User) {
            View contactView = inflater.inflate(R.layout.custom_image_user, parent, false);
            viewHolder = new ChatTypeAdapter.ViewHolder(contactView);
        }
        // Returns the shared field rather than a local, so the result is whatever the last
        // matching branch stored.
        return viewHolder;
    }

    /**
     * Binding is fully state-driven. Views first get their text and visibility from the item, then
     * item-specific click listeners are reattached, because recycled holders still carry the
     * listeners and visibility left by earlier items.
     */
    @Override
    public void onBindViewHolder(ChatTypeAdapter.ViewHolder holder, final int position) {
        final ChatType chatType = mContacts.get(position);

        holder.txt_data.setText(chatType.getTime());
        // The date header appears only on items whose getTarikh flag is true. All other rows set
        // it to GONE so a recycled header does not linger.
        if (chatType.getTarikh()) {
            holder.txt_data_time.setVisibility(View.VISIBLE);
            holder.txt_data_time.setText(chatType.getData());
        } else {
            holder.txt_data_time.setVisibility(View.GONE);
        }

        // Every file and image layout has img_close, so its listener is set for those four types
        // only. It sends the item's download id to Chat.CancelDownload.
        if (chatType.getViewId() == VIEW_Image_My || chatType.getViewId() == VIEW_Image_User ||
                chatType.getViewId() == VIEW_File_My || chatType.getViewId() == VIEW_File_Friend) {
            holder.img_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Chat) act).CancelDownload(chatType.getDownloadId());
                }
            });
            // The close icon is reset to INVISIBLE on each bind. Its listener stays attached for
            // whenever the icon is shown again.
            holder.img_close.setVisibility(View.INVISIBLE);
        }

        // Own text row. The seen value picks the status icon: 0 shows the spinner, 1 the path592
        // icon, 2 the done-all icon, and -1 the error icon.
        if (chatType.getViewId() == VIEW_My) {
            holder.txt_chat.setText(chatType.getMessage());
            holder.txt_chat.setTextIsSelectable(true);
            if (chatType.getSeen() == 0) {
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == 1) {
                holder.img_seen.setImageResource(R.drawable.path592);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == 2) {
                holder.img_seen.setImageResource(R.drawable.android_done_all);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == -1) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.img_error.setVisibility(View.VISIBLE);
            }
            // The type is reset to "" before the request goes out. A later rebind of the same
            // item, for example after scrolling, therefore does not send the message or the edit a
            // second time.
            if (chatType.getType().equals("send")) {
                chatType.setType("");
                TypeChat(chatType.getMy_id(), chatType.getUser_id(), chatType.getRoom(), chatType.getMessage(), chatType.getId(), chatType.getId_replay(), chatType.getTitle_replay(), chatType.getMessage_replay());
            } else if (chatType.getType().equals("edit")) {
                chatType.setType("");
                EditType(chatType.getId(), chatType.getRoom(), chatType.getMessage());
            }
            holder.li_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the message body does one of two things. In error state -1 it
                    // retries: the spinner is shown again and the request is resent. In any
                    // positive seen state it opens the menu with edit and delete enabled.
                    if (chatType.getSeen() == -1) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.img_seen.setVisibility(View.INVISIBLE);
                        holder.img_error.setVisibility(View.INVISIBLE);
                        String id = String.valueOf(chatType.getId());
                        // The length of the id decides how the retry is sent. An id of exactly
                        // nine characters, such as "123456789", is resent as a new message through
                        // TypeChat. Any other length, such as "42", is resent as an edit through
                        // EditType.
                        if (id.length() == 9) {
                            TypeChat(chatType.getMy_id(), chatType.getUser_id(), chatType.getRoom(), chatType.getMessage(), chatType.getId(), chatType.getId_replay(), chatType.getTitle_replay(), chatType.getMessage_replay());
                        } else {
                            EditType(chatType.getId(), chatType.getRoom(), chatType.getMessage());
                        }
                    } else if (chatType.getSeen() > 0) {
                        DialogChat(chatType, true, true, holder.progress_down);
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_Friend) {
            // Friend text row: it only shows the message, plus the seen update below.
            holder.txt_chat.setText(chatType.getMessage());
            holder.txt_chat.setTextIsSelectable(true);
            // Setting seen to 2 before the request makes the seen report go out only once per
            // item, even though the row is rebound many times.
            if (chatType.getSeen() == 1) {
                chatType.setSeen(2);
                UpdateSeen(chatType.getId(), chatType.getRoom(), chatType.getMy_id());
            }
        } else if (chatType.getViewId() == VIEW_File_Friend) {
            // Friend file row. The time label is hidden here and is shown again only by
            // updatePlayingView when this row's audio plays.
            holder.txt_chat.setText(chatType.getMessage());
            holder.txt_time.setVisibility(View.GONE);
            // Images that are already saved locally load from the Chat-supplied path. Otherwise a
            // blurred remote preview loads from App's base URL, and the download arrow appears
            // only if seen is above 0.
            if (GetType(chatType.getFile_name()).equals("image")) {
                if (((Chat) act).GetFile(chatType.getFile_name())) {
                    Glide.with(act).load(((Chat) act).GetPath(chatType.getFile_name())).into(holder.img_pic);
                    holder.img_pic.setVisibility(View.VISIBLE);
                    holder.img_file.setVisibility(View.GONE);
                    // When the file is present locally, every bind of this row also sends a delete
                    // request for the server copy through RemoveFile.
                    RemoveFile(chatType.getFile_name());
                } else {
                    Glide.with(act)
                            .load(App.Companion.getUrl() + chatType.getFile_name())
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.img_pic);
                    if (chatType.getSeen() > 0) {
                        holder.img_pic.setVisibility(View.VISIBLE);
                        holder.img_file.setVisibility(View.VISIBLE);
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                    } else {
                        holder.img_pic.setVisibility(View.GONE);
                        holder.img_file.setVisibility(View.GONE);
                    }
                }
                holder.seekbar.setVisibility(View.GONE);

            } else {
                // Document-type files, which include apk, are checked directly on disk under
                // App.Companion.getPath() instead of through Chat.GetFile. A missing file shows
                // the download arrow.
                if (GetType(chatType.getFile_name()).equals("application")) {
                    File file_path = new File(App.Companion.getPath() + chatType.getFile_name());
                    if (file_path.exists()) {
                        // The icon comes from a substring test in a fixed order: ".pdf" first,
                        // then ".apk", then the generic document icon. A name such as "a.pdf.apk"
                        // therefore gets the pdf icon.
                        if (chatType.getFile_name().contains(".pdf")) {
                            holder.img_file.setImageResource(R.drawable.icons8_pdf_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        } else if (chatType.getFile_name().contains(".apk")) {
                            holder.img_file.setImageResource(R.drawable.icons8_apk);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        } else if (GetType(chatType.getFile_name()).equals("application")) {
                            holder.img_file.setImageResource(R.drawable.icons8_docx_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }
                        RemoveFile(chatType.getFile_name());
                    } else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                } else {
                    // Audio and video are found through Chat.GetFile. Any type GetType does not
                    // recognise also ends up here and shows the download arrow when the file is
                    // absent.
                    if (((Chat) act).GetFile(chatType.getFile_name())) {
                        RemoveFile(chatType.getFile_name());
                        if (GetType(chatType.getFile_name()).equals("audio")) {
                            holder.img_file.setImageResource(R.drawable.icons_play);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.VISIBLE);
                            // If the row being bound is the one that is playing, the playing
                            // holder is moved onto this holder so ticks and the pause icon follow
                            // the visible row. Any other audio row is reset to a disabled seek bar
                            // at 0.
                            if (position == playingPosition) {
                                playingHolder = holder;
                                updatePlayingView();
                            } else {
                                updateNonPlayingView(holder);
                            }
                            holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only drags made by the user seek the player. The setProgress
                                    // calls from the tick loop report fromUser=false, so they do
                                    // not seek back into the player.
                                    if (fromUser) mediaPlayer.seekTo(progress);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                        } else if (GetType(chatType.getFile_name()).equals("video")) {
                            holder.img_file.setImageResource(R.drawable.icons8_video_96);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }
                    } else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                }
                // Whatever icon was picked above, img_file is shown only when seen is above 0 and
                // is hidden otherwise.
                if (chatType.getSeen() > 0) {
                    holder.img_file.setVisibility(View.VISIBLE);
                } else {
                    holder.img_file.setVisibility(View.GONE);
                }
            }
            if (chatType.getSeen() == 1) {
                chatType.setSeen(2);
                UpdateSeen(chatType.getId(), chatType.getRoom(), chatType.getMy_id());
            }
            // Tapping a friend file opens, plays or downloads it. Documents open through OpenFile
            // when they exist on disk. Other local files play inline (audio), or go to
            // Chat.SetVideo or Chat.SetImage. Missing files start a download through
            // Chat.PermissionsSdCard, but only when seen is above 0.
            holder.li_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GetType(chatType.getFile_name()).equals("application")) {
                        File file_path = new File(App.Companion.getPath() + chatType.getFile_name());
                        if (file_path.exists()) {
                            OpenFile(file_path);
                        } else {
                            if (chatType.getSeen() > 0) {
                                ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file, chatType.getFile_name(), chatType.getId(), chatType.getDownloadId());
                            }
                        }
                    } else {
                        if (((Chat) act).GetFile(chatType.getFile_name())) {
                            if (GetType(chatType.getFile_name()).equals("audio")) {
                                // A second tap on the playing row toggles pause and play on the
                                // same player and swaps the icon. Ticks are not cancelled here;
                                // updatePlayingView manages them on the next bind.
                                if (position == playingPosition) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                        holder.img_file.setImageResource(R.drawable.icons_play);
                                    } else {
                                        mediaPlayer.start();
                                        holder.img_file.setImageResource(R.drawable.icons_pause);
                                    }
                                } else {
                                    // When a different row is chosen, the old row is reset and the
                                    // old player is released before the new one is built. That
                                    // keeps at most one MediaPlayer alive and one row showing the
                                    // pause icon.
                                    playingPosition = position;
                                    if (mediaPlayer != null) {
                                        if (playingHolder != null) updateNonPlayingView(playingHolder);
                                        mediaPlayer.release();
                                    }
                                    playingHolder = holder;
                                    startMediaPlayer(((Chat) act).GetPath(chatType.getFile_name()).getPath());
                                }
                            } else if (GetType(chatType.getFile_name()).equals("video")) {
                                ((Chat) act).SetVideo(chatType.getFile_name());
                            } else if (GetType(chatType.getFile_name()).equals("image")) {
                                ((Chat) act).SetImage(chatType.getFile_name());
                            }
                        } else {
                            if (chatType.getSeen() > 0) {
                                ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file, chatType.getFile_name(), chatType.getId(), chatType.getDownloadId());
                            }
                        }
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_File_My) {
            holder.txt_chat.setText(chatType.getMessage());
            holder.txt_time.setVisibility(View.GONE);

            // Own file row. It has the same display rules as the friend file row, except that a
            // locally present file does not trigger RemoveFile and there is no seen report.
            if (GetType(chatType.getFile_name()).equals("image")) {
                if (((Chat) act).GetFile(chatType.getFile_name())) {
                    Glide.with(act).load(((Chat) act).GetPath(chatType.getFile_name())).into(holder.img_pic);
                    holder.img_pic.setVisibility(View.VISIBLE);
                    holder.img_file.setVisibility(View.GONE);
                } else {
                    Glide.with(act)
                            .load(App.Companion.getUrl() + chatType.getFile_name())
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.img_pic);
                    if (chatType.getSeen() > 0) {
                        holder.img_pic.setVisibility(View.VISIBLE);
                        holder.img_file.setVisibility(View.VISIBLE);
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                    } else {
                        holder.img_pic.setVisibility(View.GONE);
                        holder.img_file.setVisibility(View.GONE);
                    }
                }
                holder.seekbar.setVisibility(View.GONE);

            } else {
                if (GetType(chatType.getFile_name()).equals("application")) {
                    File file_path = new File(App.Companion.getPath() + chatType.getFile_name());
                    if (file_path.exists()) {
                        if (chatType.getFile_name().contains(".pdf")) {
                            holder.img_file.setImageResource(R.drawable.icons8_pdf_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        } else if (chatType.getFile_name().contains(".apk")) {
                            holder.img_file.setImageResource(R.drawable.icons8_apk);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        } else if (GetType(chatType.getFile_name()).equals("application")) {
                            holder.img_file.setImageResource(R.drawable.icons8_docx_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }
                    } else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                } else {
                    if (((Chat) act).GetFile(chatType.getFile_name())) {
                        if (GetType(chatType.getFile_name()).equals("audio")) {
                            holder.img_file.setImageResource(R.drawable.icons_play);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.VISIBLE);
                            if (position == playingPosition) {
                                playingHolder = holder;
                                updatePlayingView();
                            } else {
                                updateNonPlayingView(holder);
                            }
                            holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (fromUser) mediaPlayer.seekTo(progress);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                        } else if (GetType(chatType.getFile_name()).equals("video")) {
                            holder.img_file.setImageResource(R.drawable.icons8_video_96);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }
                    } else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                }
                if (chatType.getSeen() > 0) {
                    holder.img_file.setVisibility(View.VISIBLE);
                } else {
                    holder.img_file.setVisibility(View.GONE);
                }
            }

            // The status icon of an own file follows the same seen codes as own text: 0 spinner, 1
            // single tick, 2 done-all, -1 error.
            if (chatType.getSeen() == 0) {
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == 1) {
                holder.img_seen.setImageResource(R.drawable.path592);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == 2) {
                holder.img_seen.setImageResource(R.drawable.android_done_all);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == -1) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.img_error.setVisibility(View.VISIBLE);
            }
            // An own file flagged "send" is uploaded once. The flag is cleared first, just as for
            // text.
            if (chatType.getType().equals("send")) {
                chatType.setType("");
                Upload(chatType.getMy_id(), chatType.getUser_id(), chatType.getRoom(), chatType.getMessage(),
                        chatType.getFile_name(), chatType.getId(), chatType.getGallery(), chatType.getId_replay(), chatType.getTitle_replay(), chatType.getMessage_replay());
            }
            // Tapping an own file follows the friend-file flow. The one difference is that a
            // missing file in error state -1 restarts the upload instead of downloading.
            holder.li_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GetType(chatType.getFile_name()).equals("application")) {
                        File file_path = new File(App.Companion.getPath() + chatType.getFile_name());
                        if (file_path.exists()) {
                            OpenFile(file_path);
                        } else {
                            if (chatType.getSeen() > 0) {
                                ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file, chatType.getFile_name(), chatType.getId(), chatType.getDownloadId());
                            }
                        }
                    } else {
                        if (((Chat) act).GetFile(chatType.getFile_name())) {
                            if (GetType(chatType.getFile_name()).equals("audio")) {
                                if (position == playingPosition) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                        holder.img_file.setImageResource(R.drawable.icons_play);
                                    } else {
                                        mediaPlayer.start();
                                        holder.img_file.setImageResource(R.drawable.icons_pause);
                                    }
                                } else {
                                    playingPosition = position;
                                    if (mediaPlayer != null) {
                                        if (playingHolder != null) updateNonPlayingView(playingHolder);
                                        mediaPlayer.release();
                                    }
                                    playingHolder = holder;
                                    startMediaPlayer(((Chat) act).GetPath(chatType.getFile_name()).getPath());
                                }
                            } else if (GetType(chatType.getFile_name()).equals("video")) {
                                ((Chat) act).SetVideo(chatType.getFile_name());
                            } else if (GetType(chatType.getFile_name()).equals("image")) {
                                ((Chat) act).SetImage(chatType.getFile_name());
                            }

                        } else {
                            // The retry branch shows the spinner again and reruns Upload with the
                            // same local id, so the result updates the same list item through
                            // Chat.UpdateItem.
                            if (chatType.getSeen() == -1) {
                                holder.progress.setVisibility(View.VISIBLE);
                                holder.img_seen.setVisibility(View.INVISIBLE);
                                holder.img_error.setVisibility(View.INVISIBLE);
                                Upload(chatType.getMy_id(), chatType.getUser_id(), chatType.getRoom(), chatType.getMessage(), chatType.getFile_name(),
                                        chatType.getId(), chatType.getGallery(), chatType.getId_replay(), chatType.getTitle_replay(), chatType.getMessage_replay());
                            } else if (chatType.getSeen() > 0) {
                                ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file, chatType.getFile_name(), chatType.getId(), chatType.getDownloadId());
                            }
                        }
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_Image_My) {
            // Own image row. A local copy loads directly with the overlay hidden. Otherwise the
            // blurred remote preview shows, and the overlay appears only if seen is above 0.
            if (((Chat) act).GetFile(chatType.getFile_name())) {
                holder.img_file.setVisibility(View.INVISIBLE);
                Glide.with(act).load(((Chat) act).GetPath(chatType.getFile_name())).into(holder.img_pic);
            } else {
                if (chatType.getSeen() > 0) {
                    holder.img_file.setVisibility(View.VISIBLE);
                } else {
                    holder.img_file.setVisibility(View.GONE);
                }
                Glide.with(act)
                        .load(App.Companion.getUrl() + chatType.getFile_name())
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.img_pic);
            }
            if (chatType.getSeen() == 0) {
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == 1) {
                holder.img_seen.setImageResource(R.drawable.path592);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == 2) {
                holder.img_seen.setImageResource(R.drawable.android_done_all);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            } else if (chatType.getSeen() == -1) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.img_error.setVisibility(View.VISIBLE);
            }
            // An own image flagged "send" goes through the same two-step Upload as files, and its
            // flag is cleared first.
            if (chatType.getType().equals("send")) {
                chatType.setType("");
                Upload(chatType.getMy_id(), chatType.getUser_id(), chatType.getRoom(), chatType.getMessage(), chatType.getFile_name(),
                        chatType.getId(), chatType.getGallery(), chatType.getId_replay(), chatType.getTitle_replay(), chatType.getMessage_replay());
            }
            // Tapping the picture opens a local image in Chat.SetImage. Otherwise it retries a
            // failed upload (seen -1) or downloads when seen is above 0. For seen 0 it does
            // nothing.
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((Chat) act).GetFile(chatType.getFile_name())) {
                        ((Chat) act).SetImage(chatType.getFile_name());
                    } else {
                        if (chatType.getSeen() == -1) {
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.img_seen.setVisibility(View.INVISIBLE);
                            holder.img_error.setVisibility(View.INVISIBLE);
                            Upload(chatType.getMy_id(), chatType.getUser_id(), chatType.getRoom(), chatType.getMessage(), chatType.getFile_name(),
                                    chatType.getId(), chatType.getGallery(), chatType.getId_replay(), chatType.getTitle_replay(), chatType.getMessage_replay());
                        } else if (chatType.getSeen() > 0) {
                            ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file, chatType.getFile_name(), chatType.getId(), chatType.getDownloadId());
                        }
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_Image_User) {
            // Friend image row. A local copy loads directly and also triggers the server-side
            // delete through RemoveFile. Otherwise the blurred preview and the download overlay
            // are shown.
            if (((Chat) act).GetFile(chatType.getFile_name())) {
                holder.img_file.setVisibility(View.INVISIBLE);
                Glide.with(act).load(((Chat) act).GetPath(chatType.getFile_name())).into(holder.img_pic);
                RemoveFile(chatType.getFile_name());
            } else {
                holder.img_file.setVisibility(View.VISIBLE);
                Glide.with(act)
                        .load(App.Companion.getUrl() + chatType.getFile_name())
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.img_pic);
            }
            if (chatType.getSeen() == 1) {
                chatType.setSeen(2);
                UpdateSeen(chatType.getId(), chatType.getRoom(), chatType.getMy_id());
            }
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((Chat) act).GetFile(chatType.getFile_name())) {
                        ((Chat) act).SetImage(chatType.getFile_name());
                    } else {
                        if (chatType.getSeen() > 0) {
                            ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file, chatType.getFile_name(),
                                    chatType.getId(), chatType.getDownloadId());
                        }
                    }
                }
            });
        }

        // Sets which menu entries a tap on the row offers. Own text gets edit and delete, own
        // files and images get delete only, and both need seen above 0. Friend rows always open
        // the menu with edit and delete hidden, so only reply remains.
        holder.li_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatType.getViewId() == VIEW_My) {
                    if (chatType.getSeen() > 0) {
                        DialogChat(chatType, true, true, holder.progress_down);
                    }
                } else if (chatType.getViewId() == VIEW_File_Friend) {
                    DialogChat(chatType, false, false, holder.progress_down);
                } else if (chatType.getViewId() == VIEW_File_My) {
                    if (chatType.getSeen() > 0) {
                        DialogChat(chatType, false, true, holder.progress_down);
                    }
                } else if (chatType.getViewId() == VIEW_Image_My) {
                    if (chatType.getSeen() > 0) {
                        DialogChat(chatType, false, true, holder.progress_down);
                    }
                } else if (chatType.getViewId() == VIEW_Image_User) {
                    DialogChat(chatType, false, false, holder.progress_down);
                } else if (chatType.getViewId() == VIEW_Friend) {
                    DialogChat(chatType, false, false, holder.progress_down);
                }
            }
        });
        // An id_replay of "0" means the message quotes nothing, so the quote block is hidden. Any
        // other value shows its title and text.
        if (!chatType.getId_replay().equals("0")) {
            holder.li_replay.setVisibility(View.VISIBLE);
            holder.txt_title.setText(chatType.getTitle_replay());
            holder.txt_message.setText(chatType.getMessage_replay());
        } else {
            holder.li_replay.setVisibility(View.GONE);
        }
        // Tapping the quote passes the quoted id to Chat.SearchReplay. The listener is set even
        // when the block is hidden.
        holder.li_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Chat) act).SearchReplay(chatType.getId_replay());
            }
        });

        // The highlight runs once per item: the flag is cleared at once, the row gets the
        // fade_item colour, and a delayed task restores transparency 1000 ms later. Later binds go
        // straight to transparent.
        if (chatType.getLi_view()) {
            chatType.setLi_view(false);
            holder.li_view.setBackgroundColor(act.getResources().getColor(R.color.fade_item));
            // The delayed task holds the holder, not the item, so if the holder is recycled within
            // the second, the new item's row is the one cleared.
            new Handler().postDelayed(() -> holder.li_view.setBackgroundColor(Color.TRANSPARENT), 1000);
        } else {
            holder.li_view.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Sends a text message through the socket client. The local id is kept in the callback so that
     * Chat.UpdateItem can swap it for the server id on success, or mark it failed with "0" and
     * false.
     */
    void TypeChat(String my_id, String user_id, String room, String message, String id, String id_rep, String ti_rep, String mes_rep) {
        // The subscription flag goes to the server as an int: 1 when Prefs reports a subscription,
        // 0 otherwise.
        int sub = 0;
        Prefs prefs = new Prefs();
        prefs.Main(act);
        if (prefs.GetSubscription()) {
            sub = 1;
        }
        Retrofit retrofit = RetrofitClientSocket.getRetrofitInstance();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<ServerData.Message> call = apiInterface.type_chat(my_id, user_id, room, message, id_rep, ti_rep, mes_rep, sub);
        Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                // Only an HTTP 200 whose body status is true counts as sent. Any other code, a
                // false status or a transport failure all reach UpdateItem with id "0" and success
                // false.
                if (response.code() == 200) {
                    if (response.body().getStatus()) {
                        ((Chat) act).UpdateItem(id, response.body().getId(), true, "");
                    } else {
                        ((Chat) act).UpdateItem(id, "0", false, "");
                    }
                } else {
                    ((Chat) act).UpdateItem(id, "0", false, "");
                }
            }

            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                // Transport failures also show the localised internet-error toast, besides the
                // failed item update.
                App.Companion.ShowToastError(act.getString(R.string.internet));
                ((Chat) act).UpdateItem(id, "0", false, "");
            }
        };
        call.enqueue(callback);
    }

    /**
     * First of two upload steps. The file at path is posted as a multipart part named "file"
     * through RetrofitClient. Only on success does UpdateChat post the message metadata through
     * the socket client, and any failure marks the item failed.
     */
    void Upload(String my_id, String user_id, String room, String message, String path, String id, String gallery, String id_rep, String ti_rep, String mes_rep) {
        MultipartBody.Part up = null;
        File file = new File(path);

        if (GetType(path).equals("image")) {

            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("image/*"),
                            file
                    );
            up = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        } else if (GetType(path).equals("audio")) {

            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("audio/*"),
                            file
                    );
            up = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        } else if (GetType(path).equals("video")) {

            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("video/*"),
                            file
                    );
            up = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        } else if (GetType(path).equals("application")) {

            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("application/*"),
                            file
                    );
            up = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        }

        Retrofit retrofit = RetrofitClient.getRetrofitInstance();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<ServerData.Message> call = apiInterface.upload_file_chat(up);
        Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if (response.code() == 200) {
                    if (response.body().getStatus()) {
                        // The second step sends only the file's base name, taken from
                        // File.getName, not the full local path.
                        UpdateChat(my_id, user_id, room, message, id, gallery, id_rep, ti_rep, mes_rep, file.getName());
                    } else {
                        ((Chat) act).UpdateItem(id, "0", false, "");
                    }
                } else {
                    ((Chat) act).UpdateItem(id, "0", false, "");
                }
            }

            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
                ((Chat) act).UpdateItem(id, "0", false, "");
            }
        };
        call.enqueue(callback);
    }

    /**
     * Second upload step: it sends the chat metadata for a file the server already holds. On
     * success UpdateItem receives the server id and the URL from the body, so the item can point
     * at the stored file.
     */
    void UpdateChat(
            String my_id,
            String user_id,
            String room,
            String message,
            String id,
            String gallery,
            String id_rep,
            String ti_rep,
            String mes_rep,
            String file_name
    ) {

        // The same subscription-to-int mapping as in TypeChat: 1 when subscribed, 0 otherwise.
        int sub = 0;
        Prefs prefs = new Prefs();
        prefs.Main(act);
        if (prefs.GetSubscription()) {
            sub = 1;
        }
        Retrofit retrofit = RetrofitClientSocket.getRetrofitInstance();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<ServerData.Message> call = apiInterface.upload_file(
                my_id,
                user_id,
                room,
                message,
                gallery,
                id_rep,
                ti_rep,
                mes_rep,
                sub,
                file_name);
        Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if (response.code() == 200) {
                    if (response.body().getStatus()) {
                        ((Chat) act).UpdateItem(id, response.body().getId(), true, response.body().getUrl());
                    } else {
                        ((Chat) act).UpdateItem(id, "0", false, "");
                    }
                } else {
                    ((Chat) act).UpdateItem(id, "0", false, "");
                }
            }

            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
                ((Chat) act).UpdateItem(id, "0", false, "");
            }
        };
        call.enqueue(callback);
    }

    /**
     * Reports a received message as seen. Only a 200 reply whose status is false triggers
     * Chat.UpdateSeen for that id. A true status, another code or a failure leaves the list alone,
     * and a failure also shows a toast.
     */
    void UpdateSeen(String id, String room, String user_id) {
        Retrofit retrofit = RetrofitClientSocket.getRetrofitInstance();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<ServerData.Message> call = apiInterface.update_seen(id, room, user_id);
        Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if (response.code() == 200) {
                    if (!response.body().getStatus()) {
                        ((Chat) act).UpdateSeen(id);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
            }
        };
        call.enqueue(callback);
    }

    /**
     * Sends an edited text for an existing message. On a true status it calls Chat.UpdateSeen, and
     * any other result marks the item failed through UpdateItem with "0".
     */
    void EditType(String id, String room, String message) {
        Retrofit retrofit = RetrofitClientSocket.getRetrofitInstance();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<ServerData.Message> call = apiInterface.edit_message(id, room, message);
        Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if (response.code() == 200) {
                    if (response.body().getStatus()) {
                        ((Chat) act).UpdateSeen(id);
                    } else {
                        ((Chat) act).UpdateItem(id, "0", false, "");
                    }
                } else {
                    ((Chat) act).UpdateItem(id, "0", false, "");
                }
            }

            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
                ((Chat) act).UpdateItem(id, "0", false, "");
            }
        };
        call.enqueue(callback);
    }

    /**
     * Builds and shows the message menu dialog. The edit and del flags only set the visibility of
     * those two entries, and reply is always offered. Every action first closes the menu through
     * prefs.HideMenu with the same panel and "slide" mode used to open it.
     */
    void DialogChat(ChatType chatType, boolean edit, boolean del, ProgressBar progressBar) {

        Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chat);
        // A transparent window background, so that only the layout's own panel is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Prefs prefs = new Prefs();
        prefs.Main(act);

        RelativeLayout re_up = dialog.findViewById(R.id.re_up);
        // The panel starts INVISIBLE and is revealed by prefs.ShowMenu just before show(). Tapping
        // the panel itself also closes the menu.
        re_up.setVisibility(View.INVISIBLE);
        re_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.HideMenu(re_up, dialog, "slide");
            }
        });

        TextView txt_replay = dialog.findViewById(R.id.txt_replay);
        txt_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.HideMenu(re_up, dialog, "slide");
                // Reply passes an image flag of true with the file name for png, jpg or jpeg
                // files. Audio replies use the localised voice-message label in place of the
                // message text. Everything else passes the message text.
                if (chatType.getFile_name().contains(".png") || chatType.getFile_name().contains(".jpg") ||
                        chatType.getFile_name().contains(".jpeg")) {
                    ((Chat) act).ReplayChat(chatType.getId(), chatType.getMessage(), true, chatType.getFile_name());
                } else {
                    if (GetType(chatType.getFile_name()).equals("audio")) {
                        ((Chat) act).ReplayChat(chatType.getId(), act.getString(R.string.voice_meesage), false, chatType.getFile_name());
                    } else {
                        ((Chat) act).ReplayChat(chatType.getId(), chatType.getMessage(), false, chatType.getFile_name());
                    }
                }
            }
        });

        TextView txt_edit = dialog.findViewById(R.id.txt_edit);
        txt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.HideMenu(re_up, dialog, "slide");
                ((Chat) act).EditChat(chatType.getId(), chatType.getMessage());
            }
        });
        TextView txt_del = dialog.findViewById(R.id.txt_del);
        txt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.HideMenu(re_up, dialog, "slide");
                // Delete goes to the server first. The item leaves the list only when the server
                // confirms, through RemoveItem's callback.
                RemoveItem(chatType.getId(), chatType.getRoom());
            }
        });

        if (edit) {
            txt_edit.setVisibility(View.VISIBLE);
        } else {
            txt_edit.setVisibility(View.GONE);
        }
        if (del) {
            txt_del.setVisibility(View.VISIBLE);
        } else {
            txt_del.setVisibility(View.GONE);
        }

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Only the key-up of Back closes the menu, so one press does not run HideMenu
                    // twice. Returning false lets the dialog handle Back as usual.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        prefs.HideMenu(re_up, (Dialog) dialog, "slide");
                    }
                }
                return false;
            }
        });
        prefs.ShowMenu(re_up, "slide");
        // The dialog spans the full display width in pixels, and its height wraps the content.
        int w = act.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Asks the server to delete a message. A true status removes it through Chat.RemoveItem, a
     * false status shows a fixed error toast, a non-200 reply is ignored, and a failure shows the
     * internet toast.
     */
    void RemoveItem(String id, String room) {
        Retrofit retrofit = RetrofitClientSocket.getRetrofitInstance();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<ServerData.Message> call = apiInterface.remove_item(id, room);
        Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if (response.code() == 200) {
                    if (response.body().getStatus()) {
                        ((Chat) act).RemoveItem(id);
                    } else {
                        App.Companion.ShowToastError("حذف نشد");
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
            }
        };
        call.enqueue(callback);
    }

    /**
     * Sends a fire-and-forget delete for a server file, using RetrofitClient rather than the
     * socket client. Both replies are ignored, apart from logging the stack trace of a failure.
     */
    void RemoveFile(String file_name) {
        // Five names are excluded by exact match: account_1, 2, 3, 6 and 7 with the .mp3
        // extension. These are never sent to delete_file, however often their rows bind.
        if (!file_name.equals("account_1.mp3") && !file_name.equals("account_2.mp3") &&
                !file_name.equals("account_3.mp3")) {
            if (!file_name.equals("account_6.mp3") && !file_name.equals("account_7.mp3")) {
                Retrofit retrofit = RetrofitClient.getRetrofitInstance();
                ApiInterface apiInterface = retrofit.create(ApiInterface.class);

                Call<ServerData.Message> call = apiInterface.delete_file(file_name);
                Callback<ServerData.Message> callback = new Callback<ServerData.Message>() {
                    @Override
                    public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                    }

                    @Override
                    public void onFailure(Call<ServerData.Message> call, Throwable t) {
                        t.printStackTrace();
                    }
                };
                call.enqueue(callback);
            }
        }
    }

    /**
     * Turns the item's viewId into the RecyclerView view type. The six known codes pass through
     * unchanged, which is how onCreateViewHolder picks a layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (mContacts.get(position).getViewId() == VIEW_My) {
            return VIEW_My;
        } else if (mContacts.get(position).getViewId() == VIEW_Friend) {
            return VIEW_Friend;
        } else if (mContacts.get(position).getViewId() == VIEW_File_My) {
            return VIEW_File_My;
        } else if (mContacts.get(position).getViewId() == VIEW_File_Friend) {
            return VIEW_File_Friend;
        } else if (mContacts.get(position).getViewId() == VIEW_Image_My) {
            return VIEW_Image_My;
        } else if (mContacts.get(position).getViewId() == VIEW_Image_User) {
            return VIEW_Image_User;
        } else {
            // An unknown viewId returns the position itself as the view type, for example 7 for
            // the eighth item. No inflate branch matches that value.
            return position;
        }

    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    /**
     * Resets a row to its idle audio state: seek bar disabled at 0 and play icon. Ticks are
     * cancelled only when this is the playing holder, so resetting some other recycled row does
     * not stop the live seek bar.
     */
    private void updateNonPlayingView(ViewHolder holder) {
        if (holder == playingHolder) {
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        }
        holder.seekbar.setEnabled(false);
        holder.seekbar.setProgress(0);
        holder.img_file.setImageResource(R.drawable.icons_play);
    }

    /**
     * Syncs the playing holder with the player: the maximum is the duration in ms and the progress
     * is the current position. The tick loop runs only while the player is playing.
     */
    private void updatePlayingView() {
        playingHolder.seekbar.setMax(mediaPlayer.getDuration());
        playingHolder.seekbar.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.seekbar.setEnabled(true);
        playingHolder.txt_time.setVisibility(View.VISIBLE);
        // Starting the loop posts one message 100 ms out, and handleMessage keeps posting further
        // ones. The else branch cancels any pending tick so a paused player stops updating.
        if (mediaPlayer.isPlaying()) {
            uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
            playingHolder.img_file.setImageResource(R.drawable.icons_pause);
        } else {
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            playingHolder.img_file.setImageResource(R.drawable.icons_play);
        }
    }

    /**
     * Builds a new player for the file and prepares it at once. If preparation throws an
     * IOException, the player is released and the open-error toast is shown, leaving no playing
     * row.
     */
    private void startMediaPlayer(String filepath) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filepath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            App.Companion.ShowToastError(act.getString(R.string.open_error));
            releaseMediaPlayer();
            return;
        }
        // When the track finishes, the player is released, which resets the row to play at 0 and
        // sets playingPosition back to -1.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                releaseMediaPlayer();
            }
        });
        // Playback is started only in the prepared listener, which also calls updatePlayingView to
        // show the pause icon and begin the ticks.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                updatePlayingView();
            }
        });
    }

    /**
     * The null check makes repeated calls harmless. The row is reset before release because
     * updateNonPlayingView needs playingHolder to decide whether to cancel ticks.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer == null) return;
        if (playingHolder != null) updateNonPlayingView(playingHolder);
        mediaPlayer.release();
        mediaPlayer = null;
        // -1 matches no adapter position, so no row is treated as playing after a release.
        playingPosition = -1;
    }

    /**
     * Each tick shows the current position as text through Chat.getHumanTimeText, moves the seek
     * bar, and posts the next tick 100 ms later. The loop runs until removeMessages cancels it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_SEEK_BAR:
                playingHolder.txt_time.setText(((Chat) act).getHumanTimeText(mediaPlayer.getCurrentPosition()));
                playingHolder.seekbar.setProgress(mediaPlayer.getCurrentPosition());
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                return true;
        }
        return false;
    }

    /**
     * Sorts a file name by substring, not by its last extension. The checks run in a fixed order
     * (image, audio, video, document), so "a.mp3.png" counts as "image". Matching is
     * case-sensitive, so "PHOTO.JPG" returns the empty string.
     */
    public String GetType(String file_name) {
        String type = "";
        if (file_name.contains(".png") || file_name.contains(".jpg") ||
                file_name.contains(".jpeg")) {
            type = "image";
        } else if (file_name.contains(".3gpp") || file_name.contains(".mp3") ||
                file_name.contains(".wma") || file_name.contains(".ogg") ||
                file_name.contains(".aac")) {
            type = "audio";
        } else if (file_name.contains(".mp4") || file_name.contains(".avi") ||
                file_name.contains(".webm") || file_name.contains(".mov") ||
                file_name.contains(".wmv") || file_name.contains(".mkv")) {
            type = "video";
        } else if (file_name.contains(".pdf") || file_name.contains(".txt") ||
                file_name.contains(".docx") || file_name.contains(".doc") ||
                file_name.contains(".rtf") || file_name.contains(".log") ||
                file_name.contains(".apk")) {
            type = "application";
        }
        // The empty string marks an unrecognised name. Callers compare it with equals and fall
        // through to their default branch.
        return type;
    }

    /**
     * Opens a stored document in an external viewer. On Android N and above it passes a
     * FileProvider content URI, with authority set to the package name plus ".provider", and
     * grants read access. Older versions pass a file URI through a chooser.
     */
    public void OpenFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                act.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                App.Companion.ShowToastError(act.getString(R.string.open_error));
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/*");
            Intent i = Intent.createChooser(intent, "Open with");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        }
    }

    /**
     * One holder class serves all six layouts. Each field is looked up by id, and fields a layout
     * does not contain are null, so bind code for a view type may only touch views that its layout
     * defines.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_time;
        public ImageView img_close;
        public TextView txt_message;
        public TextView txt_title;
        public LinearLayout li_replay;
        public ImageView img_file;
        public TextView txt_chat;
        public TextView txt_data;
        public ImageView img_seen;
        public ProgressBar progress;
        public TextView txt_data_time;
        public SelectableRoundedImageView img_pic;
        public ImageView img_error;
        public LinearLayout li_view;
        public SeekBar seekbar;
        public LinearLayout li_voice;
        public CircularProgressIndicator progress_down;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each new holder also overwrites the adapter's shared view field. The lookups below
            // read it at once, before any other holder is built.
            view = itemView;
            txt_time = view.findViewById(R.id.txt_time);
            img_close = view.findViewById(R.id.img_close);
            txt_message = view.findViewById(R.id.txt_message);
            txt_title = view.findViewById(R.id.txt_title);
            li_replay = view.findViewById(R.id.li_replay);
            img_file = view.findViewById(R.id.img_file);
            txt_chat = view.findViewById(R.id.txt_chat);
            txt_data = view.findViewById(R.id.txt_data);
            img_seen = view.findViewById(R.id.img_seen);
            progress = view.findViewById(R.id.progress);
            txt_data_time = view.findViewById(R.id.txt_data_time);
            img_pic = view.findViewById(R.id.img_pic);
            img_error = view.findViewById(R.id.img_error);
            li_view = view.findViewById(R.id.li_view);
            seekbar = view.findViewById(R.id.seekbar);
            li_voice = view.findViewById(R.id.li_voice);
            progress_down = view.findViewById(R.id.progress_down);
        }
    }
}
