/*
 * Drives read-aloud end to end through the NovelTts module, as JS would. Each module call queues
 * chapters or sends a control, and runServices() delivers the resulting intents to
 * NovelTtsService. The test then answers the engine's init and idles the main looper, so queued
 * speech runs. Results are checked in the state map, the events sent to JS, the spoken text, the
 * recorded media session and the foreground notification. Controls are covered from the module,
 * the notification, the session, audio focus and noisy output, along with voice lookup, errors,
 * cover loading and text splitting.
 */
package com.valdetro.novelapp

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.facebook.react.bridge.Arguments
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class NovelTtsTest {
  private val js = JsSide()
  private val tts = js.module<NovelTtsModule>("NovelTts")
  private val audio = shadowOf(js.app.getSystemService(AudioManager::class.java))

  private fun start(vararg chapters: Map<String, Any>) {
    tts.start(Arguments.fromList(chapters.toList()), 1.0, 1.0, JsPromise())
    js.runServices()
  }

  private fun expect(chapterId: Double, playing: Boolean) {
    js.runServices()
    val state = js.state()
    assertEquals(chapterId, state["chapterId"])
    assertEquals(playing, state["isPlaying"])
  }

  private fun notification() =
    shadowOf(js.app.getSystemService(NotificationManager::class.java)).getNotification(55031)

  @Test
  fun startReadsTheQueueAloudAndCompletes() {
    val started = JsPromise()
    // Of ids 1, 2, 2, 3, 0 and 4, only 1, 2 and 3 stay queued: the duplicate, id 0 and the chapter
    // with blank text are dropped.
    val chapters = listOf(chapter(1, "序。"), chapter(2, "第一句。第二句！"), chapter(2, "重复。"), chapter(3, "第三句。"), chapter(0, "无效。"), chapter(4, "  "))
    tts.start(Arguments.fromList(chapters), 2.0, 3.0, started)
    assertEquals(listOf(1.0, 2.0, 3.0), started.map()["queuedChapterIds"])
    assertEquals(2.0, started.map()["chapterId"])
    assertEquals(2.0, started.map()["rate"])

    assertNotNull(shadowOf(js.runServices()).lastForegroundNotification)
    js.initEngine()
    js.idle()
    // Chapter 1 is never spoken, and chapter 2 is split after each sentence end, keeping its
    // punctuation.
    assertEquals(listOf("第一句。", "第二句！", "第三句。"), js.spoken())
    // When the second of chapter 2's two sentences starts, progress reads 0.5.
    assertEquals(0.5, js.events.first { it.second["currentSentence"] == "第二句！" }.second["progress"])
    assertEquals(listOf(2.0, 3.0), js.events.filter { it.first == "novelTtsChapterChanged" }.map { it.second["chapterId"] })
    // After the last sentence, the completed event comes just before a final state event.
    assertEquals(listOf("novelTtsCompleted", "novelTtsState"), js.eventNames().takeLast(2))
    assertEquals(1.0, js.state()["progress"])
    assertEquals(false, js.state()["isPlaying"])

    val empty = JsPromise()
    tts.start(Arguments.fromList(listOf(chapter(0, "无效。"), chapter(5, " "))), 5.0, 1.0, empty)
    assertEquals("NOVEL_TTS_EMPTY_QUEUE", empty.code)
  }

  @Test
  fun appendResumesAStalledSessionAndPrependKeepsTheCurrentChapter() {
    start(chapter(1, "一。"))
    js.initEngine()
    js.idle()
    // Chapter 1 has already finished, so appending restarts speech with chapter 2 while the
    // duplicate 1 is dropped.
    tts.append(Arguments.fromList(listOf(chapter(1, "重复。"), chapter(2, "二。"))), JsPromise())
    js.runServices()
    js.idle()
    assertEquals(listOf("一。", "二。"), js.spoken())

    val prepended = JsPromise()
    tts.prepend(Arguments.fromList(listOf(chapter(9, "九。"), chapter(2, "二。"), chapter(8, "八。"))), prepended)
    // New ids go before the queue in the order given, the 2 already queued is dropped, and chapter
    // 2 stays current.
    assertEquals(listOf(9.0, 8.0, 1.0, 2.0), prepended.map()["queuedChapterIds"])
    assertEquals(2.0, prepended.map()["chapterId"])
  }

  @Test
  fun controlsFromTheModule() {
    start(chapter(1, "一。"), chapter(2, "二。"))
    js.initEngine()
    tts.pause()
    expect(1.0, false)
    assertEquals(PlaybackState.STATE_PAUSED, js.session().state!!.state)
    tts.play()
    expect(1.0, true)
    tts.next()
    expect(2.0, true)
    tts.previous()
    expect(1.0, true)
    tts.setRate(1.5)
    expect(1.0, true)
    assertEquals(1.5, js.state()["rate"])
    // Play after pause, previous and the rate change each speak chapter 1 again, which accounts
    // for the five entries.
    assertEquals(listOf("一。", "一。", "二。", "一。", "一。"), js.spoken())
    tts.stop()
    js.runServices()
    // stop() makes the service stop itself, so runServices() destroys it and clears the
    // controller.
    assertNull(js.service)
    assertEquals(false, js.state()["isActive"])

    // Play with nothing queued, on a service whose engine is ready, still enters the foreground.
    tts.pause()
    js.runServices()
    js.initEngine()
    tts.play()
    assertNotNull(shadowOf(js.runServices()).lastForegroundNotification)
  }

  @Test
  fun controlsFromNotificationSessionFocusAndNoisyOutput() {
    start(chapter(1, "一。"), chapter(2, "二。"))
    js.initEngine()
    // As the expectations show, action 0 goes back, action 1 toggles play and pause, and action 2
    // goes forward. Moving while paused stays paused.
    notification().actions[1].actionIntent.send()
    expect(1.0, false)
    notification().actions[2].actionIntent.send()
    expect(2.0, false)
    notification().actions[0].actionIntent.send()
    expect(1.0, false)
    notification().actions[1].actionIntent.send()
    expect(1.0, true)

    val session = js.session().callback!!
    session.onPause()
    expect(1.0, false)
    session.onPlay()
    expect(1.0, true)
    session.onSkipToNext()
    expect(2.0, true)
    session.onSkipToPrevious()
    expect(1.0, true)

    val focus = audio.lastAudioFocusRequest.listener
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    expect(1.0, false)
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    expect(1.0, true)
    // After a permanent loss, a later gain does not resume playback, unlike a gain after a
    // transient loss.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    expect(1.0, false)

    session.onPlay()
    val noisy = Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    // The broadcast goes straight to the receiver the service registered, which pauses reading.
    shadowOf(js.app).registeredReceivers.first { it.intentFilter.hasAction(noisy.action) }.broadcastReceiver.onReceive(js.app, noisy)
    expect(1.0, false)
    session.onStop()
    assertEquals(false, js.state()["isActive"])
  }

  @Test
  fun voiceDataStatusSplitsChineseVoicesByNetwork() {
    val engine = ResolveInfo().apply {
      serviceInfo = ServiceInfo().apply {
        nonLocalizedLabel = "示例引擎"
        packageName = "com.example.tts"
        name = "Engine"
        applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
      }
    }
    shadowOf(js.app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
    // Only Chinese voices are reported, split by their network flag: the Taiwan voice counts as
    // offline, the network one as network, and the US voice is left out.
    ShadowTextToSpeech.addVoice(Voice("zh-net", Locale.CHINA, 400, 200, true, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("zh-tw", Locale.TAIWAN, 300, 100, false, emptySet()))
    ShadowTextToSpeech.addVoice(Voice("en-us", Locale.US, 300, 100, false, emptySet()))
    val status = JsPromise()
    // The promise settles only after the engine answers init and the looper runs; an init error
    // rejects it instead.
    tts.getVoiceDataStatus(status)
    js.initEngine()
    js.idle()
    val names = { key: String -> (status.map()[key] as List<*>).map { (it as Map<*, *>)["name"] } }
    assertEquals(listOf("zh-tw"), names("offlineVoices"))
    assertEquals(listOf("zh-net"), names("networkVoices"))
    assertEquals("com.example.tts", status.map()["enginePackage"])
    assertEquals("示例引擎", status.map()["engineLabel"])

    val failed = JsPromise()
    tts.getVoiceDataStatus(failed)
    js.initEngine(TextToSpeech.ERROR)
    js.idle()
    assertEquals("NOVEL_TTS_VOICE_CHECK_FAILED", failed.code)
  }

  @Test
  fun installVoiceDataOpensTheInstallerOrElseSettings() {
    val fallback = JsPromise()
    // With no installer and no TTS settings activity resolvable, system settings open and the
    // promise resolves false.
    tts.installVoiceData(fallback)
    assertEquals(false, fallback.value)
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(js.app).nextStartedActivity.action)

    for (action in listOf(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, "com.android.settings.TTS_SETTINGS")) {
      val activity = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example"; name = action } }
      shadowOf(js.app.packageManager).addResolveInfoForIntent(Intent(action), activity)
    }
    val installer = JsPromise()
    tts.installVoiceData(installer)
    assertEquals(true, installer.value)
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(js.app).nextStartedActivity.action)
    tts.openTtsSettings()
    assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(js.app).nextStartedActivity.action)
  }

  @Test
  fun errorsReachTheSessionAndJs() {
    fun expectError(message: String) {
      assertEquals(message, js.state()["error"])
      assertEquals(PlaybackState.STATE_ERROR, js.session().state!!.state)
      assertEquals(message, js.session().state!!.errorMessage)
      assertEquals(message, js.events.last { it.first == "novelTtsError" }.second["message"])
    }
    start(chapter(1, "一。"), chapter(2, "二。"))
    // Focus is refused, so an error is reported once the engine is ready.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    js.initEngine()
    expectError("无法取得音频播放权限")

    // Next from the stopped session takes focus and the wake lock again before it speaks.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
    tts.next()
    js.runServices()
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Once shut down, the engine cannot speak, so the following play() reports the speaking error.
    js.engine().shutdown()
    tts.play()
    js.runServices()
    expectError("系统语音引擎无法朗读当前内容")

    tts.stop()
    // A fresh start whose engine init fails reports the init error.
    start(chapter(1, "一。"))
    js.initEngine(TextToSpeech.ERROR)
    expectError("系统语音引擎初始化失败，请安装或启用文字转语音引擎")
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun coverFromPathFileUriAndUrlReachesSessionAndNotification() {
    val png = ByteArrayOutputStream().also {
      Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val file = File(js.app.cacheDir, "cover.png").apply { writeBytes(png) }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // A local server on a free port serves the same PNG, so the URL form of a cover gets loaded
    // too.
    server.createContext("/cover.png") { exchange ->
      exchange.sendResponseHeaders(200, png.size.toLong())
      exchange.responseBody.use { it.write(png) }
    }
    server.start()
    try {
      // Each chapter gives the same cover in one of three forms: a plain path, a file URI and an
      // http URL.
      val covers = listOf(file.path, Uri.fromFile(file).toString(), "http://127.0.0.1:${server.address.port}/cover.png")
      start(*covers.mapIndexed { index, cover -> chapter(index + 1L, "句。", cover) }.toTypedArray())
      js.initEngine()
      tts.pause()
      js.runServices()
      for (cover in covers) {
        // Covers load asynchronously, so each check polls until the 4-pixel-wide bitmap appears in
        // the session metadata.
        val art = waitFor { js.session().meta?.getBitmap(MediaMetadata.METADATA_KEY_ART) }
        assertEquals(cover, 4, art.width)
        assertNotNull(cover, notification().getLargeIcon())
        tts.next()
        js.runServices()
      }
    } finally {
      server.stop(0)
    }
  }

  /**
   * Polls up to 500 times, idling the looper and sleeping 10 ms between tries, so roughly 5
   * seconds in all. fail() already throws, and the final throw only satisfies the return type.
   */
  private fun <T : Any> waitFor(value: () -> T?): T {
    repeat(500) {
      js.idle()
      value()?.let { return it }
      Thread.sleep(10)
    }
    fail("timed out")
    throw AssertionError()
  }

  @Test
  fun longTextIsCutAtTheLimitOrALateComma() {
    // Trace: the first sentence runs 1602 characters, over the 1200 limit, so it is cut after its
    // comma at 901. The 700 after it end at the full stop, giving 701. The next 1501 have a comma
    // only at 501, so they are cut at the limit, 1200, leaving 301.
    start(chapter(1, "字".repeat(900) + "，" + "字".repeat(700) + "。" + "字".repeat(500) + "，" + "字".repeat(1000)))
    js.initEngine()
    js.idle()
    assertEquals(listOf(901, 701, 1200, 301), js.spoken().map { it.length })
  }

  @Test
  fun callbacksOfAStaleUtteranceAreIgnored() {
    start(chapter(1, "一。二。"))
    js.initEngine()
    // This is the id of the utterance in flight before setRate() restarts speech under a new one.
    val stale = ShadowTextToSpeech.getLastParams()!!.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID)
    tts.setRate(1.2)
    js.runServices()
    val listener = shadowOf(js.engine()).utteranceProgressListener
    // An error and a done for the old id must neither set an error nor advance, so only the
    // restarted utterances are spoken.
    listener.onError(stale, TextToSpeech.ERROR_SYNTHESIS)
    listener.onDone(stale)
    js.idle()
    assertEquals("", js.state()["error"])
    assertEquals(listOf("一。", "一。", "二。"), js.spoken())
  }
}
