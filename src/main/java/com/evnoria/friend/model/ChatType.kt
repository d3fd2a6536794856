/*
 * Holds one chat entry as mutable fields, so a new instance starts with "0" ids, empty strings,
 * zero counters and false flags.
 */
package com.evnoria.friend.model

class ChatType {
    var id:String= "0"
    var message = ""
    var data = ""
    var file_name = ""
    var my_id = "0"
    var user_id="0"
    var room= ""
    var time=""
    var type=""
    var gallery=""
    var message_replay=""
    var title_replay=""
    var id_replay="0"
    var path= ""
    var seen = 0
    var li_view = false
    var viewId = 0
    var downloadId = 0

    var tarikh = false

}
