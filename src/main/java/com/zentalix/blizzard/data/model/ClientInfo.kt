/*
 * Holds a client's name and contact details; Gson maps the snake_case keys, and every field is
 * nullable, so any may be null.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

data class ClientInfo(
    @SerializedName("client_name")  val clientName: String?,
    @SerializedName("first_name")   val firstName: String?,
    @SerializedName("last_name")    val lastName: String?,
    val email: String?,
    @SerializedName("home_phone")   val homePhone: String?,
    @SerializedName("cell_phone")   val cellPhone: String?
)
