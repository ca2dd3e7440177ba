/*
 * Runs commands read from standard input against a Host and prints what each one changes. main
 * hands the test class to JUnit so that it runs under the Robolectric runner that Host needs. The
 * single test reads lines until input ends, dispatches each, prints its result and then calls
 * report, which prints and clears the Host's queues and the captured log.
 */
package example

import android.app.Notification
import android.content.Intent

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import kotlin.system.exitProcess

/** The start: runs [HushExample] under Robolectric. */
fun main() {
  val result = JUnitCore().run(HushExample::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Reads commands from standard input, one a line (see README), runs each through [Host] and prints
 * its result, then what the user would see change: notifications, started activities and services,
 * events sent to JS and the app's log lines.
 */
@RunWith(RobolectricTestRunner::class)
class HushExample {
  private val host = Host()
  /**
   * The notification lines printed last, so report prints notifications only when they change.
   */
  private var showing = listOf<String>()

  @Test
  fun run() {
    report()
    for (line in System.`in`.bufferedReader().lineSequence()) {
      val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
      if (words.isEmpty()) continue
      println("> $line")
      val result = try {
        // Push words are key=value pairs, and a word without "=" becomes a key with an empty
        // value. Any other first word is taken as a module function, with its remaining words
        // passed as text.
        when (words[0]) {
          "push" -> host.push(words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") })
          "tap" -> host.tap(words[1])
          "launch" -> host.tap(words[1], running = false)
          "background" -> host.background()
          "foreground" -> host.foreground()
          else -> host.call(words[0], *words.drop(1).toTypedArray())
        }
      } catch (e: Exception) {
        "error: $e"
      }
      // Unit results from push, tap and the like print as ok, and a null result prints as "=
      // null".
      println(if (result == Unit) "ok" else "= $result")
      report()
    }
  }

  private fun report() {
    host.changes.forEach(::println)
    host.changes.clear()
    host.started.forEach { println("activity started: ${describe(it)}") }
    host.started.clear()
    host.events.forEach { println("event $it") }
    host.events.clear()
    ShadowLog.getLogs().filter { it.tag.startsWith("Hush") || it.tag.startsWith("Expo") }.forEach { println("log ${it.tag}: ${it.msg}") }
    ShadowLog.clear()
    val now = host.notifications.activeNotifications.map {
      val extras = it.notification.extras
      val actions = it.notification.actions.orEmpty().joinToString { action -> action.title }
      "notification ${it.tag ?: it.id} on ${it.notification.channelId}: " +
        "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
        (if (actions.isEmpty()) "" else " | actions: $actions")
    }
    if (now != showing) (now.ifEmpty { listOf("no notifications") }).forEach(::println)
    showing = now
  }

  private fun describe(intent: Intent): String {
    val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    return "${intent.action} data=${intent.data} type=${intent.type}" + (inner?.let { " [${describe(it)}]" } ?: "")
  }
}
