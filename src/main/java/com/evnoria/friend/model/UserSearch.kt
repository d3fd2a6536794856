/*
 * Holds one search result as mutable fields with empty strings and zero defaults.
 */
package com.evnoria.friend.model

class UserSearch {
    var id:String= "0"
    var username = ""
    var city = ""
    var age = ""
    var pic=""
    var online = 0
}
