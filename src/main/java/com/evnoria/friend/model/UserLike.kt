/*
 * Holds one like entry as mutable fields with "0" ids and empty strings.
 */
package com.evnoria.friend.model

class UserLike {
    var id:String= "0"
    var userId:String= "0"
    var username = ""
    var profile = ""
    var type = ""

}
