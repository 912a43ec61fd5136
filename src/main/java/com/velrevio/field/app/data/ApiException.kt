/*
 * Exception that carries a numeric code together with its message.
 */
package com.velrevio.field.app.data

class ApiException(val code: Int, override val message: String) : Exception(message)
