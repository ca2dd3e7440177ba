// Stand-in for the Expo modules runtime (expo.modules.kotlin), which does not run on a JVM: only
// what HushCallModule and HushInstallModule call, plus the host's side (give a module its context
// and activity, call a function by name, hand in a new intent, fire the foreground event, receive
// sent events).
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.reflect.KClass

/** What the host hands a module: the app's context, its activity and the receiver of events. */
class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val onEvent: (String, Map<String, Any?>) -> Unit
)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)

  // The typed forms live here, apart from the builder's no-argument Function, so that Kotlin
  // picks the form by the lambda's parameters.
  inline fun <reified P0, R> ModuleDefinition.Function(name: String, noinline body: (P0) -> R) =
    add(name) { body(arg(it, 0, P0::class)) }

  inline fun <reified P0, reified P1, R> ModuleDefinition.Function(name: String, noinline body: (P0, P1) -> R) =
    add(name) { body(arg(it, 0, P0::class), arg(it, 1, P1::class)) }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinition.AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> R
  ) = add(name) { args ->
    // Runs off the caller's thread, as a promise would; the host awaits its value or failure.
    try {
      CompletableFuture.supplyAsync { body(arg(args, 0, P0::class), arg(args, 1, P1::class), arg(args, 2, P2::class)) }.get()
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }
}

/** The definition a module builds, and the host's way into it. */
class ModuleDefinition(build: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = HashMap<String, (List<Any?>) -> Any?>()
  private var onNewIntent: (Intent) -> Unit = {}
  private var onForeground: () -> Unit = {}

  init {
    build()
  }

  fun Name(name: String) {
    this.name = name
  }

  /**
   * This stub records nothing, so sendEvent passes any name to the host; Expo's Events lists the
   * names a module declares it sends to JS.
   */
  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) = add(name) { body() }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun add(name: String, body: (List<Any?>) -> Any?) {
    functions[name] = body
  }

  /** Converts a JS argument (or its text) to the lambda's declared type. */
  @Suppress("UNCHECKED_CAST")
  fun <T> arg(args: List<Any?>, index: Int, type: KClass<*>): T {
    val value = args[index]
    return when {
      value !is String -> value
      type == Boolean::class -> value.toBooleanStrict()
      type == Int::class -> value.toInt()
      else -> value
    } as T
  }

  // Host side.
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("$name has no function $function"))(args.toList())

  fun newIntent(intent: Intent) = onNewIntent(intent)

  fun enterForeground() = onForeground()
}
