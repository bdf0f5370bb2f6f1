package com.zenrovel.app

/** Minimal model for a notification row returned by api/notifications/poll.php. */
data class Incoming(
    val id: Int,
    val type: String,
    val title: String,
    val body: String,
    val url: String,
    val channel: String,
)
