package com.telronix.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** An icon's filled form for the selected state: [body] filled, with [cut] punched out of it. */
class FilledIcon(val body: ImageVector, val cut: ImageVector?)

/**
 * The program's icons. Each is a placeholder: one solid shape on a 24-unit grid, drawn in the
 * tint the caller gives, with the shape chosen so neighbouring icons tell apart (arrows point
 * their way).
 */
object TmIcons {
    val check = icon("check", Shape.Diamond)
    val play = icon("play", Shape.Right)
    val playCircle = icon("playCircle", Shape.Circle)
    val personAdd = icon("personAdd", Shape.Plus)
    val chevronUp = icon("chevronUp", Shape.Up)
    val chevronDown = icon("chevronDown", Shape.Down)
    val refresh = icon("refresh", Shape.Circle)
    val search = icon("search", Shape.Circle)
    val searchRemove = icon("searchRemove", Shape.Bar)
    val videoOff = icon("videoOff", Shape.Square)
    val chatsMany = icon("chatsMany", Shape.Square)
    val delete = icon("delete", Shape.Square)
    val warning = icon("warning", Shape.Up)
    val checkCircle = icon("checkCircle", Shape.Circle)
    val chevronLeft = icon("chevronLeft", Shape.Left)
    val chevronRight = icon("chevronRight", Shape.Right)
    val arrowForward = icon("arrowForward", Shape.Right)
    val arrowBack = icon("arrowBack", Shape.Left)
    val download = icon("download", Shape.Down)
    val close = icon("close", Shape.Diamond)
    val signOut = icon("signOut", Shape.Right)
    val wifiOff = icon("wifiOff", Shape.Down)
    val lock = icon("lock", Shape.Square)
    val backspace = icon("backspace", Shape.Left)
    val channel = icon("channel", Shape.Right)
    val group = icon("group", Shape.Plus)
    val person = icon("person", Shape.Circle)
    val archive = icon("archive", Shape.Down)
    val chats = icon("chats", Shape.Square)
    val chatsDone = icon("chatsDone", Shape.Diamond)
    val star = icon("star", Shape.Diamond)
    val starOutline = icon("starOutline", Shape.Plus)
    val bookmark = icon("bookmark", Shape.Down)
    val settings = icon("settings", Shape.Circle)
    val add = icon("add", Shape.Plus)
    val info = icon("info", Shape.Circle)
    val unread = icon("unread", Shape.Circle)
    val clock = icon("clock", Shape.Circle)
    val sort = icon("sort", Shape.Bar)
    val home = icon("home", Shape.Up)
    val folder = icon("folder", Shape.Square)
    val history = icon("history", Shape.Left)
    val textSize = icon("textSize", Shape.Bar)
    val trailer = icon("trailer", Shape.Right)
    val frames = icon("frames", Shape.Square)
    val grid = icon("grid", Shape.Plus)
    val pause = icon("pause", Shape.Bar)
    val episodes = icon("episodes", Shape.Down)
    val playSolid = icon("playSolid", Shape.Right)
    val aspectRatio = icon("aspectRatio", Shape.Square)
    val cast = icon("cast", Shape.Square)
    val previous = icon("previous", Shape.Left)
    val next = icon("next", Shape.Right)
    val volume = icon("volume", Shape.Right)
    val muted = icon("muted", Shape.Bar)
    val stop = icon("stop", Shape.Square)

    /** The filled form shown when [icon] is selected: the solid shape itself. */
    fun selectedOf(icon: ImageVector): FilledIcon = FilledIcon(icon, null)

    private enum class Shape { Circle, Square, Diamond, Up, Down, Left, Right, Plus, Bar }

    private fun icon(name: String, shape: Shape): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black)) { draw(shape) }
            .build()

    private fun PathBuilder.draw(shape: Shape) {
        when (shape) {
            Shape.Circle -> {
                moveTo(12f, 3f)
                arcTo(9f, 9f, 0f, true, true, 11.99f, 3f)
            }
            Shape.Square -> points(4f to 4f, 20f to 4f, 20f to 20f, 4f to 20f)
            Shape.Diamond -> points(12f to 3f, 21f to 12f, 12f to 21f, 3f to 12f)
            Shape.Up -> points(12f to 5f, 21f to 19f, 3f to 19f)
            Shape.Down -> points(3f to 5f, 21f to 5f, 12f to 19f)
            Shape.Left -> points(5f to 12f, 19f to 3f, 19f to 21f)
            Shape.Right -> points(19f to 12f, 5f to 21f, 5f to 3f)
            Shape.Plus -> points(
                10f to 3f, 14f to 3f, 14f to 10f, 21f to 10f, 21f to 14f, 14f to 14f,
                14f to 21f, 10f to 21f, 10f to 14f, 3f to 14f, 3f to 10f, 10f to 10f,
            )
            Shape.Bar -> points(3f to 10f, 21f to 10f, 21f to 14f, 3f to 14f)
        }
        close()
    }

    private fun PathBuilder.points(vararg at: Pair<Float, Float>) {
        moveTo(at[0].first, at[0].second)
        at.drop(1).forEach { lineTo(it.first, it.second) }
    }
}
