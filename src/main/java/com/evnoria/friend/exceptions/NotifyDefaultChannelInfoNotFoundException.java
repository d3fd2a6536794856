package com.evnoria.friend.exceptions;

import android.content.res.Resources;

public class NotifyDefaultChannelInfoNotFoundException extends Resources.NotFoundException {
    /**
     * Message explaining the missing string resources.
     *
     * @return Missing values
     */
    @Override
    public String getMessage() {

        return "One or more of the next values is missing from string resources: notify_channel_id, notify_channel_name or notify_channel_description";
    }
}
