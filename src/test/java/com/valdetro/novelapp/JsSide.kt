/*
 * Sets up the harness each test builds on. Its init clears NovelTtsRuntime, launches MainActivity
 * from the launcher intent and records every device event the React context emits. Tests then
 * fetch modules by name, push started intents into NovelTtsService with runServices(), and answer
 * the engine's init. They read back the spoken text and the media session, and session() requires
 * RecordingMediaSession as a shadow in the test's Config. chapter() and JsPromise build the
 * chapter maps and promises that modules take from JS.
 */
package com.valdetro.novelapp

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Plays the parts around the app: Android launches it from the manifest and runs NovelTtsService
 * for each intent started, the engine answers, and the JS side calls modules by name through the
 * React host and listens to its events.
 */
class JsSide {
  val app = RuntimeEnvironment.getApplication()
  val activity: MainActivity
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  var service: ServiceController<NovelTtsService>? = null
  private var startId = 0

  init {
    // Cleared before launch, so each harness starts from an empty queue.
    NovelTtsRuntime.clear()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    // Each event is kept as its name plus a HashMap copy of its payload, in the order it was
    // emitted.
    context().deviceEventListeners += RCTDeviceEventEmitter { name, data -> events += name to (data as ReadableMap).toHashMap() }
  }

  fun context() = (app as ReactApplication).reactHost.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String) = context().getNativeModule(name) as T

  /** Delivers each intent started for NovelTtsService, making the service on the first. */
  fun runServices(): NovelTtsService? {
    while (true) {
      // Returns once no started intent is left; the result is null if the last service stopped
      // itself.
      val intent: Intent = shadowOf(app).nextStartedService ?: return service?.get()
      // One service is created on the first intent and reused for later ones until it stops
      // itself.
      val controller = service ?: Robolectric.buildService(NovelTtsService::class.java, intent).create().also { service = it }
      // As Android does, without the controller's idling of the main looper, so speech waits.
      controller.get().onStartCommand(intent, 0, ++startId)
      // Once the service calls stopSelf(), it is destroyed, and the next intent builds a fresh
      // one.
      if (shadowOf(controller.get()).isStoppedBySelf) {
        controller.destroy()
        service = null
      }
    }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun engine(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()

  /**
   * Plays the engine's asynchronous init answer; pass ERROR to make the init fail.
   */
  fun initEngine(status: Int = TextToSpeech.SUCCESS) = shadowOf(engine()).onInitListener.onInit(status)

  fun spoken(): List<String> = shadowOf(engine()).spokenTextList

  fun state() = JsPromise().also { module<NovelTtsModule>("NovelTts").getState(it) }.map()

  fun session(): RecordingMediaSession {
    // mediaSession is private, so it is read by reflection; runServices() must have made a service
    // first, or the !! throws.
    val field = NovelTtsService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
    return Shadow.extract(field.get(service!!.get()))
  }

  fun eventNames() = events.map { it.first }
}

/**
 * Numbers are doubles, as JS numbers arrive over the bridge; bookId is always 7 and the chapter
 * name embeds the id.
 */
fun chapter(id: Long, text: String, cover: String = "") =
  mapOf("bookId" to 7.0, "chapterId" to id.toDouble(), "bookName" to "书", "chapterName" to "第${id}章", "cover" to cover, "text" to text)

/**
 * Records one module result: value on resolve, code on reject, with the message dropped; map()
 * needs value to be a ReadableMap.
 */
class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    this.code = code
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  fun map() = (value as ReadableMap).toHashMap()
}

/** Keeps what the service hands its media session, which Robolectric's session drops. */
@Implements(MediaSession::class)
class RecordingMediaSession {
  var callback: MediaSession.Callback? = null
  var state: PlaybackState? = null
  var meta: MediaMetadata? = null

  @Implementation
  fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
    this.callback = callback
  }

  @Implementation
  fun setPlaybackState(state: PlaybackState?) {
    this.state = state
  }

  @Implementation
  fun setMetadata(metadata: MediaMetadata?) {
    meta = metadata
  }
}
