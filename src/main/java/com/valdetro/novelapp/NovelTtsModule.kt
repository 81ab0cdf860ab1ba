/*
 * Bridges React Native JavaScript to a native chapter-by-chapter text-to-speech reader. Incoming
 * chapter arrays are parsed into NovelTtsChapter lists and stored in the shared NovelTtsRuntime
 * queue, while playback commands go to NovelTtsService as action constants. Promise-based methods
 * resolve with a map built from a fresh runtime snapshot, so JavaScript sees state after the
 * change. The companion object keeps a weak reference to the latest React context, which lets its
 * public emit functions push state, chapter, completion and error events to JavaScript; events are
 * dropped silently once no context remains.
 */
package com.valdetro.novelapp

import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.util.Locale

class NovelTtsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  init {
    // Each new module instance overwrites this shared reference, so events reach the most recent
    // React context, and the weak reference lets a torn-down context be collected.
    contextReference = WeakReference(reactContext)
  }

  override fun getName(): String = "NovelTts"

  @ReactMethod
  fun start(chapters: ReadableArray, startChapterId: Double, rate: Double, promise: Promise) {
    try {
      val parsed = parseChapters(chapters)
      // parseChapters drops entries with a non-positive id or blank text, so a non-empty input
      // array can still end up here.
      if (parsed.isEmpty()) {
        promise.reject("NOVEL_TTS_EMPTY_QUEUE", "朗读队列为空")
        return
      }
      // The queue is replaced before the service is started, so the chapters are already in the
      // runtime when ACTION_START is handled. The JavaScript number for the start id is truncated,
      // e.g. 12.9 becomes 12.
      NovelTtsRuntime.replaceQueue(parsed, startChapterId.toLong(), rate.toFloat())
      NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_START)
      promise.resolve(snapshotMap(NovelTtsRuntime.snapshot()))
    } catch (error: Throwable) {
      promise.reject("NOVEL_TTS_START_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun append(chapters: ReadableArray, promise: Promise) {
    try {
      // The snapshot is taken before appending, so the resume check below reflects the state the
      // session was in before the new chapters arrived.
      val snapshot = NovelTtsRuntime.snapshot()
      NovelTtsRuntime.appendQueue(parseChapters(chapters))
      // Resume playback when the session is active but stalled waiting for more chapters.
      if (snapshot.isActive && !snapshot.isPlaying && !snapshot.isPaused && snapshot.error.isBlank()) {
        NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_PLAY)
      }
      // The updated queue is pushed to event listeners as well as returned through the promise.
      emitState()
      promise.resolve(snapshotMap(NovelTtsRuntime.snapshot()))
    } catch (error: Throwable) {
      promise.reject("NOVEL_TTS_APPEND_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun prepend(chapters: ReadableArray, promise: Promise) {
    try {
      // No service action is sent, so playback itself is left as it is; only the queue and the
      // JavaScript view change.
      NovelTtsRuntime.prependQueue(parseChapters(chapters))
      emitState()
      promise.resolve(snapshotMap(NovelTtsRuntime.snapshot()))
    } catch (error: Throwable) {
      promise.reject("NOVEL_TTS_PREPEND_FAILED", error.message, error)
    }
  }

  /**
   * These commands only forward an action to the service and return nothing, so JavaScript learns
   * their outcome through emitted events.
   */
  @ReactMethod
  fun play() {
    NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_PLAY)
  }

  @ReactMethod
  fun pause() {
    NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_PAUSE)
  }

  @ReactMethod
  fun next() {
    NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_NEXT)
  }

  @ReactMethod
  fun previous() {
    NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_PREVIOUS)
  }

  @ReactMethod
  fun stop() {
    NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_STOP)
  }

  @ReactMethod
  fun setRate(rate: Double) {
    // The rate is stored in the runtime before dispatching, so the new value is already there when
    // the service handles ACTION_RATE_CHANGED.
    NovelTtsRuntime.setRate(rate.toFloat())
    NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_RATE_CHANGED)
  }

  @ReactMethod
  fun getState(promise: Promise) {
    promise.resolve(snapshotMap(NovelTtsRuntime.snapshot()))
  }

  @ReactMethod
  fun openTtsSettings() {
    // Speech is paused before leaving the app for settings; when nothing is playing, no action is
    // sent.
    if (NovelTtsRuntime.snapshot().isPlaying) {
      NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_PAUSE)
    }
    val navigateToTtsSettings = Intent("com.android.settings.TTS_SETTINGS").apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val fallback = Intent(Settings.ACTION_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // resolveActivity checks that some activity handles the TTS settings action; if none does, the
    // general settings screen opens instead. Both intents carry FLAG_ACTIVITY_NEW_TASK because
    // they are started from a non-activity context.
    reactContext.startActivity(if (navigateToTtsSettings.resolveActivity(reactContext.packageManager) != null) {
      navigateToTtsSettings
    } else {
      fallback
    })
  }

  @ReactMethod
  fun getVoiceDataStatus(promise: Promise) {
    // Declared outside the constructor call so the init listener and the outer catch can both
    // reach the instance; a null engine in the listener is treated like a failed init.
    var engine: TextToSpeech? = null
    try {
      engine = TextToSpeech(reactContext.applicationContext) { status ->
        reactContext.runOnUiQueueThread {
          val activeEngine = engine
          if (status != TextToSpeech.SUCCESS || activeEngine == null) {
            activeEngine?.shutdown()
            promise.reject("NOVEL_TTS_VOICE_CHECK_FAILED", "無法檢測系統語音引擎")
            return@runOnUiQueueThread
          }
          try {
            // Matching on language alone lets every Chinese regional voice pass. The sort puts
            // offline voices first, since false orders before true, then orders by language tag
            // and then by name.
            val chineseVoices = activeEngine.voices.orEmpty()
              .filter { voice -> voice.locale?.language.equals(Locale.CHINESE.language, ignoreCase = true) }
              .sortedWith(compareBy<Voice>({ it.isNetworkConnectionRequired }, { it.locale?.toLanguageTag().orEmpty() }, { it.name }))
            val offline = Arguments.createArray()
            val network = Arguments.createArray()
            // Each voice goes to exactly one array, and both arrays keep the sorted order.
            chineseVoices.forEach { voice ->
              val item = Arguments.createMap().apply {
                putString("name", voice.name.orEmpty())
                putString("locale", voice.locale?.toLanguageTag().orEmpty())
                putInt("quality", voice.quality)
                putInt("latency", voice.latency)
                putBoolean("networkRequired", voice.isNetworkConnectionRequired)
              }
              if (voice.isNetworkConnectionRequired) {
                network.pushMap(item)
              } else {
                offline.pushMap(item)
              }
            }
            // defaultEngine is a package name; its label is looked up in the installed engine list
            // and becomes an empty string when no entry matches.
            val enginePackage = activeEngine.defaultEngine.orEmpty()
            val engineLabel = activeEngine.engines
              .firstOrNull { engineInfo -> engineInfo.name == enginePackage }
              ?.label
              .orEmpty()
            promise.resolve(
              Arguments.createMap().apply {
                // available is true even when only network voices exist, while offlineAvailable
                // needs at least one offline voice.
                putBoolean("available", chineseVoices.isNotEmpty())
                putBoolean("offlineAvailable", offline.size() > 0)
                putString("enginePackage", enginePackage)
                putString("engineLabel", engineLabel)
                putArray("offlineVoices", offline)
                putArray("networkVoices", network)
              },
            )
          } catch (error: Throwable) {
            promise.reject("NOVEL_TTS_VOICE_CHECK_FAILED", error.message, error)
          } finally {
            // Runs after either resolve or reject, so each check creates and releases its own
            // temporary engine.
            activeEngine.shutdown()
          }
        }
      }
    } catch (error: Throwable) {
      // Catches failures from the constructor itself; failures inside the listener are rejected
      // there.
      engine?.shutdown()
      promise.reject("NOVEL_TTS_VOICE_CHECK_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun installVoiceData(promise: Promise) {
    try {
      if (NovelTtsRuntime.snapshot().isPlaying) {
        NovelTtsService.dispatch(reactContext, NovelTtsService.ACTION_PAUSE)
      }
      val installIntent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Resolves true when the installer activity is launched and false when it falls back to the
      // settings screen.
      if (installIntent.resolveActivity(reactContext.packageManager) != null) {
        reactContext.startActivity(installIntent)
        promise.resolve(true)
      } else {
        openTtsSettings()
        promise.resolve(false)
      }
    } catch (error: Throwable) {
      promise.reject("NOVEL_TTS_VOICE_INSTALL_FAILED", error.message, error)
    }
  }

  /**
   * These no-op methods exist for the JavaScript event emitter's subscribe and unsubscribe calls;
   * events are emitted whether or not anyone listens.
   */
  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) = Unit

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

  private fun parseChapters(chapters: ReadableArray): List<NovelTtsChapter> {
    // Non-map entries are skipped. For example, [{chapterId: 0, text: "a"}, {chapterId: 5, text:
    // "b"}] yields a single chapter with id 5, and its missing fields default to 0 or an empty
    // string.
    return (0 until chapters.size()).mapNotNull { index ->
      val item = chapters.getMap(index) ?: return@mapNotNull null
      val chapterId = item.longValue("chapterId")
      val text = item.stringValue("text")
      if (chapterId <= 0L || text.isBlank()) return@mapNotNull null
      NovelTtsChapter(
        bookId = item.longValue("bookId"),
        chapterId = chapterId,
        bookName = item.stringValue("bookName"),
        chapterName = item.stringValue("chapterName"),
        cover = item.stringValue("cover"),
        text = text,
      )
    }
  }

  /**
   * JavaScript numbers arrive as doubles and are truncated toward zero; a missing or null key
   * gives 0.
   */
  private fun ReadableMap.longValue(key: String): Long =
    if (hasKey(key) && !isNull(key)) getDouble(key).toLong() else 0L

  /**
   * A missing or null key gives an empty string.
   */
  private fun ReadableMap.stringValue(key: String): String =
    if (hasKey(key) && !isNull(key)) getString(key).orEmpty() else ""

  companion object {
    const val EVENT_STATE = "novelTtsState"
    const val EVENT_CHAPTER_CHANGED = "novelTtsChapterChanged"
    const val EVENT_COMPLETED = "novelTtsCompleted"
    const val EVENT_ERROR = "novelTtsError"

    private var contextReference: WeakReference<ReactApplicationContext>? = null

    fun emitState() = emit(EVENT_STATE, snapshotMap(NovelTtsRuntime.snapshot()))

    /**
     * The state event follows the chapter event, so listeners that track only state still see the
     * chapter switch.
     */
    fun emitChapterChanged() {
      val snapshot = snapshotMap(NovelTtsRuntime.snapshot())
      emit(EVENT_CHAPTER_CHANGED, snapshot)
      emit(EVENT_STATE, snapshot)
    }

    /**
     * The error event carries only the message; the full state follows it.
     */
    fun emitError(message: String) {
      emit(EVENT_ERROR, Arguments.createMap().apply { putString("message", message) })
      emitState()
    }

    fun emitCompleted() {
      emit(EVENT_COMPLETED, snapshotMap(NovelTtsRuntime.snapshot()))
      emitState()
    }

    private fun emit(eventName: String, payload: Any?) {
      val context = contextReference?.get() ?: return
      // runCatching swallows failures from the emitter lookup or the emit call, so these functions
      // never throw into their callers.
      runCatching {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(eventName, payload)
      }
    }

    /**
     * Longs and floats are widened to doubles because JavaScript numbers are doubles; the queued
     * ids become an array of doubles.
     */
    fun snapshotMap(snapshot: NovelTtsSnapshot): WritableMap = Arguments.createMap().apply {
      putBoolean("isActive", snapshot.isActive)
      putBoolean("isPlaying", snapshot.isPlaying)
      putBoolean("isPaused", snapshot.isPaused)
      putDouble("bookId", snapshot.bookId.toDouble())
      putDouble("chapterId", snapshot.chapterId.toDouble())
      putString("bookName", snapshot.bookName)
      putString("chapterName", snapshot.chapterName)
      putString("cover", snapshot.cover)
      putString("currentSentence", snapshot.currentSentence)
      putDouble("progress", snapshot.progress)
      putInt("currentCharacter", snapshot.currentCharacter)
      putInt("totalCharacters", snapshot.totalCharacters)
      putDouble("rate", snapshot.rate.toDouble())
      putString("error", snapshot.error)
      putArray("queuedChapterIds", Arguments.fromList(snapshot.queuedChapterIds.map { it.toDouble() }))
    }
  }
}
