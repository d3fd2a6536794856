/*
 * Holds one VIP entry as mutable fields, defaulting vip to false.
 */
package com.evnoria.friend.model

class VipInfo {
    var id = "0"
    var username = ""
    var pic=""
    var vip = false
    var online = 0
}
