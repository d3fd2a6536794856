/*
 * Gson targets for the backend's replies: each reply type has a status flag and, for lists, a
 * product field holding rows of the matching Product class. Message is one flat shape shared by
 * the single-object replies, so any one reply fills only some of its fields and leaves the rest
 * null. Field names follow the JSON keys as they stand, snake_case included, because Gson matches
 * keys to field names.
 */
package com.evnoria.friend.model

/**
 * Bodies of the backend's JSON replies, read by Gson. Each product list is never null: a reply
 * without one gives an empty list.
 */
class ServerData {

    class Message {
        var status = false
        var message: String? = null
        var token: String? = null
        var id: String? = null
        var username: String? = null
        var profile: String? = null
        var bio: String? = null
        var gender: String? = null
        var age: String? = null
        var city: String? = null
        var state: String? = null
        var room: String? = null
        var type: String? = null
        var url: String? = null
        var data: String? = null
        var subscription: String? = null
        /**
         * Boxed, so a reply without user_count leaves it null rather than 0.
         */
        var user_count: Int? = null
    }

    class UserChat {
        var status = false
        var product: List<ProductUserChat> = ArrayList()
    }

    class ProductUserChat {
        var id: String? = null
        var user_id: String? = null
        var username: String? = null
        var profile: String? = null
        var message: String? = null
        var data: String? = null
        var type: String? = null
        var room: String? = null
        var online: Int? = 0
        var vip: Int? = 0
        var unseen: Int? = 0
    }

    class Vip {
        var status = false
        var product: List<ProductVip> = ArrayList()
    }

    class ProductVip {
        var id: String? = null
        var username: String? = null
        var profile: String? = null
        var online: Int? = 0
    }

    class UserSearch {
        var status = false
        var product: List<ProductUserSearch> = ArrayList()
    }

    class ProductUserSearch {
        var id: String? = null
        var username: String? = null
        var profile: String? = null
        var age: String? = null
        var city: String? = null
        var online = 0
    }

    class GetLike {
        var status = false
        var product: List<ProductGetLike> = ArrayList()
    }

    class ProductGetLike {
        var id: String? = null
        var user_id: String? = null
        var username: String? = null
        var profile: String? = null
    }

    class ChatType {
        var status = false
        var product: List<ProductChatType> = ArrayList()
    }

    /**
     * Every field has a non-null default, so a row whose JSON lacks a key still reads as "0", ""
     * or 0 rather than null.
     */
    class ProductChatType {
        var id = "0"
        var my_id = "0"
        var user_id = "0"
        var room = ""
        var message = ""
        var file_name = ""
        var gallery = ""
        var data = ""
        var time = ""
        /**
         * In the chat tests, 0 marks a message still on its way, 1 one the server accepted and -1
         * one it refused.
         */
        var seen = 0
        var id_replay = "0"
        var title_replay = ""
        var message_replay = ""
    }
}
