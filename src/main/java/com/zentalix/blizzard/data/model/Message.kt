/*
 * Describes one message as the API returns it, accepting several JSON key names so differently
 * shaped payloads fill the same properties.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson accepts from_contact or from_address, message_body, body or message, and received_at or
 * created_at; when several appear, the last one read wins, and serializing writes only the first
 * name.
 */
data class Message(
    val id: Int,
    @SerializedName("message_type") val messageType: String? = "sms",
    @SerializedName("external_message_id") val externalMessageId: String? = null,
    @SerializedName(value = "from_contact", alternate = ["from_address"]) val fromContact: String? = "",
    @SerializedName("to_contact") val toContact: String? = null,
    @SerializedName(value = "message_body", alternate = ["body", "message"]) val messageBody: String? = "",
    @SerializedName("route_name") val routeName: String? = null,
    @SerializedName("client_id") val clientId: Int? = null,
    val status: String? = "received",
    @SerializedName(value = "received_at", alternate = ["created_at"]) val receivedAt: String? = "",
    @SerializedName("read_at") val readAt: String? = null,
    val subject: String? = null,
    @SerializedName("from_name") val fromName: String? = null,
    @SerializedName("has_attachments") val hasAttachments: Int? = null,
    val client: ClientInfo? = null
)
