/*
 * Bundles a url, email and password into one Serializable value object.
 */
package com.quadazo.pecansquarelifeapp.model

import java.io.Serializable

data class CredentialsModel(
    val url: String, val email: String, val password: String
) : Serializable
