/*
 * Holds one chat-list row as mutable fields with "0" ids, empty strings and zero counters.
 */
package com.evnoria.friend.model

class UserChat {
    var id:String= "0"
    var user_id= "0"
    var unseen = 0
    var online = 0
    var username = ""
    var message = ""
    var data = ""
    var pic=""
    var vip=0
    var type = ""
    var room = ""


}
