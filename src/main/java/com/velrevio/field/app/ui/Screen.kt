/*
 * Destinations without arguments are data objects. MyLogs and TeamLogs carry the today/all flag,
 * Detail carries a log id and Preview carries a photo path or URL.
 */
package com.velrevio.field.app.ui

/** 页面目的地；go() 按相等判断，带参数的页面用 data class。 */
sealed class Screen {
    data object Login : Screen()
    data class MyLogs(val all: Boolean) : Screen()
    data class TeamLogs(val all: Boolean) : Screen()
    data object Add : Screen()
    data object Camera : Screen()
    data class Detail(val id: String) : Screen()
    data object Members : Screen()
    data object Profile : Screen()
    data object Drafts : Screen()
    data class Preview(val path: String) : Screen()
}
