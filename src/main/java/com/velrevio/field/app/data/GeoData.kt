/*
 * Carries a resolved address, its administrative parts and point of interest, with coordinate type
 * and provider.
 */
package com.velrevio.field.app.data

/**
 * Every field defaults to null.
 */
data class GeoData(
    val address: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val poi: String? = null,
    val coordinateType: String? = null,
    val provider: String? = null
)
