/*
 * Runs novel read-aloud as a foreground service. It takes the current chapter from
 * NovelTtsRuntime, splits its text into segments short enough for the platform TextToSpeech
 * engine, and speaks them one at a time, moving to the next chapter when a chapter's segments run
 * out. Engine callbacks arrive off the main thread and are posted to mainHandler, where segment
 * and position state is advanced. Each utterance gets a fresh id, so callbacks for a stopped
 * utterance are ignored. Playback state is mirrored into NovelTtsRuntime, a MediaSession, a
 * media-style notification and NovelTtsModule events, and control arrives from dispatch intents,
 * notification buttons, session callbacks, audio focus changes and the becoming-noisy broadcast.
 */
package com.valdetro.novelapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The engine created in onCreate reports back to onInit; until then ttsReady stays false and play
 * requests only post the foreground notification.
 */
class NovelTtsService : Service(), TextToSpeech.OnInitListener {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single background thread decodes cover images so disk or network reads stay off the main
   * thread; results come back through mainHandler.
   */
  private val artworkExecutor = Executors.newSingleThreadExecutor()
  /**
   * Makes each utterance id unique; invalidateUtterance also bumps it, so ids issued afterwards
   * differ from every earlier one.
   */
  private val utteranceGeneration = AtomicInteger(0)

  private lateinit var notificationManager: NotificationManager
  private lateinit var audioManager: AudioManager
  private lateinit var wakeLock: PowerManager.WakeLock
  private lateinit var mediaSession: MediaSession

  private var textToSpeech: TextToSpeech? = null
  private var ttsReady = false
  private var audioFocusRequest: AudioFocusRequest? = null
  private var noisyReceiverRegistered = false
  private var pausedByAudioFocus = false

  /**
   * Current chapter text as produced by splitForSpeech; an empty list means no chapter is prepared
   * yet.
   */
  private var currentSegments: List<String> = emptyList()
  /**
   * Start of each segment within the joined segment text, parallel to currentSegments; segments of
   * lengths 5 and 8 give offsets 0 and 5 and a total of 13.
   */
  private var currentSegmentOffsets: List<Int> = emptyList()
  private var currentTotalCharacters = 0
  /**
   * Index of the segment being spoken, and the character offset inside it where speech resumes
   * after a pause or rate change.
   */
  private var segmentIndex = 0
  private var segmentOffset = 0
  /**
   * Offset inside the raw segment where the current utterance's text begins, added to engine range
   * positions to map them back into the segment.
   */
  private var utteranceBaseOffset = 0
  /**
   * Cleared by invalidateUtterance so listener callbacks carrying an older id are dropped.
   */
  private var activeUtteranceId = ""
  private var currentArtwork: Bitmap? = null
  private var artworkChapterId = 0L

  /**
   * Services, wake lock, channel, media session and receiver are set up before the engine is
   * created, because onInit may start playback and needs all of them.
   */
  override fun onCreate() {
    super.onCreate()
    notificationManager = getSystemService(NotificationManager::class.java)
    audioManager = getSystemService(AudioManager::class.java)
    wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:NovelTts")
    // Not reference counted, so one release undoes any number of acquires.
    wakeLock.setReferenceCounted(false)
    createNotificationChannel()
    createMediaSession()
    registerBecomingNoisyReceiver()
    textToSpeech = TextToSpeech(applicationContext, this)
  }

  /**
   * A null intent or an intent with no action is handled as play.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action ?: ACTION_PLAY) {
      ACTION_START -> {
        // Enters the foreground at once even while the engine is initialising; in that case onInit
        // starts the queue once it sees the runtime active.
        startForeground(NOTIFICATION_ID, buildNotification())
        if (ttsReady) startPreparedQueue()
      }
      ACTION_PLAY -> {
        // Started through startForegroundService, so it enters the foreground whatever play does.
        startForeground(NOTIFICATION_ID, buildNotification())
        playInternal()
      }
      ACTION_PAUSE -> pauseInternal()
      ACTION_PREVIOUS -> skipChapter(-1)
      ACTION_NEXT -> skipChapter(1)
      ACTION_STOP -> stopPlayback(true)
      ACTION_RATE_CHANGED -> applyRate(true)
    }
    // Not restarted by the system after being killed; a new start request is needed.
    return START_NOT_STICKY
  }

  override fun onInit(status: Int) {
    if (status != TextToSpeech.SUCCESS) {
      fail("系统语音引擎初始化失败，请安装或启用文字转语音引擎")
      return
    }
    val engine = textToSpeech ?: return
    // Tries a Taiwan locale first and falls back to simplified Chinese when its data is missing or
    // unsupported; the fallback's result is not checked.
    val languageStatus = engine.setLanguage(Locale.TAIWAN)
    if (languageStatus == TextToSpeech.LANG_MISSING_DATA || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
      engine.setLanguage(Locale.SIMPLIFIED_CHINESE)
    }
    // The listener is attached before ttsReady is set, so every utterance spoken afterwards
    // reports progress.
    engine.setOnUtteranceProgressListener(createProgressListener())
    ttsReady = true
    applyRate(false)
    if (NovelTtsRuntime.snapshot().isActive) startPreparedQueue()
  }

  private fun createProgressListener() = object : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
      // Runs on an engine thread; stale ids are filtered here and again in the block posted to the
      // main thread, where a pause or skip may have come in between.
      if (utteranceId != activeUtteranceId) return
      mainHandler.post {
        if (utteranceId != activeUtteranceId) return@post
        publishCurrentSentence(segmentOffset)
        NovelTtsRuntime.setPlaybackState(true, false)
        updatePlaybackState()
        updateNotification()
        NovelTtsModule.emitState()
      }
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
      if (utteranceId != activeUtteranceId) return
      mainHandler.post {
        if (utteranceId != activeUtteranceId) return@post
        // The engine reports positions within the spoken text, so the base offset converts them
        // into positions within the raw segment.
        segmentOffset = utteranceBaseOffset + start
        publishCurrentSentence(segmentOffset)
      }
    }

    override fun onDone(utteranceId: String?) {
      if (utteranceId != activeUtteranceId) return
      mainHandler.post { if (utteranceId == activeUtteranceId) advanceAfterSegment() }
    }

    @Deprecated("Deprecated in Android")
    override fun onError(utteranceId: String?) {
      if (utteranceId == activeUtteranceId) mainHandler.post {
        if (utteranceId == activeUtteranceId) fail("当前内容朗读失败")
      }
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
      if (utteranceId == activeUtteranceId) mainHandler.post {
        if (utteranceId == activeUtteranceId) fail("当前内容朗读失败（$errorCode）")
      }
    }

    // Ignored: every stop() call in this service comes after invalidateUtterance and performs its
    // own state updates.
    override fun onStop(utteranceId: String?, interrupted: Boolean) = Unit
  }

  /**
   * Always restarts the current chapter from its first segment.
   */
  private fun startPreparedQueue() {
    prepareCurrentChapter(resetPosition = true)
    playInternal()
  }

  /**
   * Rebuilds segments and offsets for the runtime's current chapter, resets progress and the
   * sentence, publishes metadata and starts artwork loading; with no current chapter the queue is
   * completed instead.
   */
  private fun prepareCurrentChapter(resetPosition: Boolean) {
    val chapter = NovelTtsRuntime.currentChapter()
    if (chapter == null) {
      completeQueue()
      return
    }

    currentSegments = splitForSpeech(chapter.text)
    var cursor = 0
    currentSegmentOffsets = currentSegments.map { segment ->
      val offset = cursor
      cursor += segment.length
      offset
    }
    // The total is the sum of segment lengths, which leaves out whitespace trimmed during
    // splitting, so progress is measured against segment text rather than the raw chapter.
    currentTotalCharacters = cursor
    NovelTtsRuntime.setProgress(0, currentTotalCharacters)

    // Without a reset the saved position is kept unless it lies past the new segment list; index 7
    // with only 5 segments restarts at 0.
    if (resetPosition) {
      segmentIndex = 0
      segmentOffset = 0
    } else if (segmentIndex >= currentSegments.size) {
      segmentIndex = 0
      segmentOffset = 0
    }

    // Clears the previous chapter's cover so the notification does not show it while the new one
    // loads.
    currentArtwork = null
    artworkChapterId = chapter.chapterId
    NovelTtsRuntime.setCurrentSentence("")
    updateMetadata(chapter, null)
    loadArtwork(chapter)
    NovelTtsModule.emitChapterChanged()
  }

  /**
   * Posts only the foreground notification while the engine is initialising; onInit starts
   * playback once init succeeds and the runtime is active.
   */
  private fun playInternal() {
    if (!ttsReady) {
      startForeground(NOTIFICATION_ID, buildNotification())
      return
    }
    if (NovelTtsRuntime.currentChapter() == null) return
    // Segments are prepared lazily while keeping the saved position; a chapter whose text splits
    // to nothing is skipped by moving forward.
    if (currentSegments.isEmpty()) prepareCurrentChapter(false)
    if (currentSegments.isEmpty()) {
      advanceChapter(1)
      return
    }
    // Focus must be granted before speaking; a refusal is reported as an error and not retried.
    if (!requestAudioFocus()) {
      fail("无法取得音频播放权限")
      return
    }
    acquireWakeLock()
    NovelTtsRuntime.setPlaybackState(true, false)
    // Posting again refreshes the play/pause button now that the runtime says playing.
    startForeground(NOTIFICATION_ID, buildNotification())
    updatePlaybackState()
    speakCurrentSegment()
    NovelTtsModule.emitState()
  }

  /**
   * Returns early when nothing is active or playback is already paused. segmentIndex and
   * segmentOffset are kept, so play resumes from the last position the engine reported.
   */
  private fun pauseInternal() {
    val snapshot = NovelTtsRuntime.snapshot()
    if (!snapshot.isActive || (!snapshot.isPlaying && snapshot.isPaused)) return
    invalidateUtterance()
    textToSpeech?.stop()
    NovelTtsRuntime.setPlaybackState(false, true)
    releaseWakeLock()
    updatePlaybackState()
    updateNotification()
    NovelTtsModule.emitState()
  }

  /**
   * Speaks the rest of the current segment from segmentOffset with QUEUE_FLUSH, which replaces
   * anything still queued in the engine; an out-of-range index is handed to advanceAfterSegment.
   */
  private fun speakCurrentSegment() {
    val engine = textToSpeech ?: return
    if (segmentIndex !in currentSegments.indices) {
      advanceAfterSegment()
      return
    }

    val rawSegment = currentSegments[segmentIndex]
    val offset = segmentOffset.coerceIn(0, rawSegment.length)
    val text = rawSegment.substring(offset).trimStart()
    if (text.isBlank()) {
      segmentOffset = 0
      advanceAfterSegment()
      return
    }

    utteranceBaseOffset = offset
    // The listener acts only on callbacks carrying this id.
    activeUtteranceId = "novel-${utteranceGeneration.incrementAndGet()}"
    val params = Bundle().apply {
      putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, activeUtteranceId)
      putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
    }
    val result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, activeUtteranceId)
    // Only the enqueue result is checked here; errors during speech arrive through onError.
    if (result != TextToSpeech.SUCCESS) fail("系统语音引擎无法朗读当前内容")
  }

  /**
   * Finds the sentence around offset by scanning back and forward to the nearest break character,
   * then publishes it with chapter-wide progress, emitting state only when either changed. In
   * "AB。CD。" with offset 4, the previous break is at 2 and the next at 5, giving "CD。".
   */
  private fun publishCurrentSentence(offset: Int) {
    val segment = currentSegments.getOrNull(segmentIndex).orEmpty()
    if (segment.isBlank()) return
    // Clamped to the last character, so an offset equal to the segment length still lands inside a
    // sentence.
    val safeOffset = offset.coerceIn(0, (segment.length - 1).coerceAtLeast(0))
    val sentenceBreaks = charArrayOf('。', '！', '？', '!', '?', '；', ';', '\n')
    val start = segment.lastIndexOfAny(sentenceBreaks, (safeOffset - 1).coerceAtLeast(0))
      .let { if (it < 0) 0 else it + 1 }
    val end = segment.indexOfAny(sentenceBreaks, safeOffset)
      .let { if (it < 0) segment.length else it + 1 }
    val sentence = segment.substring(start, end).trim()
    // Adds the segment's start to get an offset within the whole chapter.
    val textOffset = (currentSegmentOffsets.getOrElse(segmentIndex) { 0 }) + safeOffset
    val sentenceChanged = sentence.isNotEmpty() && NovelTtsRuntime.setCurrentSentence(sentence)
    val progressChanged = NovelTtsRuntime.setProgress(textOffset, currentTotalCharacters)
    if (sentenceChanged || progressChanged) NovelTtsModule.emitState()
  }

  /**
   * Records the finished segment as fully read (its start plus its length), then speaks the next
   * segment, or moves to the next chapter after the last.
   */
  private fun advanceAfterSegment() {
    val segmentStart = currentSegmentOffsets.getOrElse(segmentIndex) { 0 }
    if (NovelTtsRuntime.setProgress(
        segmentStart + currentSegments.getOrElse(segmentIndex) { "" }.length,
        currentTotalCharacters
      )
    ) {
      NovelTtsModule.emitState()
    }
    segmentOffset = 0
    segmentIndex += 1
    if (segmentIndex < currentSegments.size) {
      speakCurrentSegment()
      return
    }
    advanceChapter(1)
  }

  /**
   * Ignored when nothing is active; the running utterance is cancelled before the chapter moves.
   */
  private fun skipChapter(direction: Int) {
    if (!NovelTtsRuntime.snapshot().isActive) return
    invalidateUtterance()
    textToSpeech?.stop()
    advanceChapter(direction)
  }

  /**
   * Moves the runtime queue. Past the end going forward completes the queue, and before the start
   * going back restarts the current chapter from its beginning. A paused session stays paused on
   * the new chapter and only refreshes session and notification; a playing one speaks the first
   * segment, and a stopped one is played, taking focus, wake lock and the foreground again.
   */
  private fun advanceChapter(direction: Int) {
    val nextChapter = if (direction >= 0) NovelTtsRuntime.moveNext() else NovelTtsRuntime.movePrevious()
    if (nextChapter == null) {
      if (direction >= 0) completeQueue() else {
        prepareCurrentChapter(resetPosition = true)
        if (NovelTtsRuntime.snapshot().isPlaying) speakCurrentSegment()
      }
      return
    }

    prepareCurrentChapter(resetPosition = true)
    if (!NovelTtsRuntime.snapshot().isPlaying && NovelTtsRuntime.snapshot().isPaused) {
      updatePlaybackState()
      updateNotification()
      return
    }
    if (NovelTtsRuntime.snapshot().isPlaying) speakCurrentSegment() else playInternal()
  }

  /**
   * Sets the engine rate from the runtime; a playing utterance is restarted from the last reported
   * offset so the change is heard at once.
   */
  private fun applyRate(restartCurrent: Boolean) {
    textToSpeech?.setSpeechRate(NovelTtsRuntime.getRate())
    if (restartCurrent && NovelTtsRuntime.snapshot().isPlaying) {
      invalidateUtterance()
      textToSpeech?.stop()
      speakCurrentSegment()
    }
    NovelTtsModule.emitState()
  }

  /**
   * Ends playback after the last chapter: drops the utterance, releases the wake lock and focus,
   * and publishes the final state.
   */
  private fun completeQueue() {
    invalidateUtterance()
    NovelTtsRuntime.setPlaybackState(false, false)
    releaseWakeLock()
    abandonAudioFocus()
    updatePlaybackState()
    updateNotification()
    NovelTtsModule.emitCompleted()
  }

  /**
   * Common error path: stops speech, records the message in the runtime, releases wake lock and
   * focus, and publishes an error playback state carrying the message.
   */
  private fun fail(message: String) {
    invalidateUtterance()
    textToSpeech?.stop()
    NovelTtsRuntime.setError(message)
    releaseWakeLock()
    abandonAudioFocus()
    updatePlaybackState(message)
    updateNotification()
    NovelTtsModule.emitError(message)
  }

  /**
   * Full teardown of the runtime queue and local segment state; with removeNotification the
   * service also leaves the foreground and stops itself, which leads to onDestroy.
   */
  private fun stopPlayback(removeNotification: Boolean) {
    invalidateUtterance()
    textToSpeech?.stop()
    NovelTtsRuntime.clear()
    currentSegments = emptyList()
    currentSegmentOffsets = emptyList()
    currentTotalCharacters = 0
    segmentIndex = 0
    segmentOffset = 0
    releaseWakeLock()
    abandonAudioFocus()
    updatePlaybackState()
    if (removeNotification) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
    NovelTtsModule.emitState()
  }

  // Changing the id makes callbacks from earlier utterances be ignored.
  private fun invalidateUtterance() {
    activeUtteranceId = ""
    utteranceGeneration.incrementAndGet()
  }

  /**
   * Media buttons and system controls are routed to the same methods as the intent actions.
   */
  private fun createMediaSession() {
    mediaSession = MediaSession(this, "NovelTtsSession").apply {
      setCallback(object : MediaSession.Callback() {
        override fun onPlay() = playInternal()
        override fun onPause() = pauseInternal()
        override fun onStop() = stopPlayback(true)
        override fun onSkipToNext() = skipChapter(1)
        override fun onSkipToPrevious() = skipChapter(-1)
      })
      isActive = true
    }
    updatePlaybackState()
  }

  /**
   * Flags are checked in priority order: an error message wins over playing, then paused, then
   * active. Position is reported as unknown, and the speed is the rate while playing and 0
   * otherwise.
   */
  private fun updatePlaybackState(errorMessage: String? = null) {
    val snapshot = NovelTtsRuntime.snapshot()
    val state = when {
      !errorMessage.isNullOrBlank() -> PlaybackState.STATE_ERROR
      snapshot.isPlaying -> PlaybackState.STATE_PLAYING
      snapshot.isPaused -> PlaybackState.STATE_PAUSED
      snapshot.isActive -> PlaybackState.STATE_STOPPED
      else -> PlaybackState.STATE_NONE
    }
    // Every transport action is advertised whatever the current state.
    val actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
      PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
      PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS
    val builder = PlaybackState.Builder()
      .setActions(actions)
      .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, if (snapshot.isPlaying) snapshot.rate else 0f)
    if (!errorMessage.isNullOrBlank()) builder.setErrorMessage(errorMessage)
    mediaSession.setPlaybackState(builder.build())
  }

  private fun updateMetadata(chapter: NovelTtsChapter, artwork: Bitmap?) {
    val builder = MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, chapter.chapterName)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, chapter.bookName)
      .putString(MediaMetadata.METADATA_KEY_ALBUM, "小说朗读")
    artwork?.let {
      builder.putBitmap(MediaMetadata.METADATA_KEY_ART, it)
      builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it)
    }
    mediaSession.setMetadata(builder.build())
  }

  /**
   * Blank covers and failed decodes leave the metadata without art.
   */
  private fun loadArtwork(chapter: NovelTtsChapter) {
    val source = chapter.cover
    if (source.isBlank()) return
    artworkExecutor.execute {
      val bitmap = loadBitmap(source) ?: return@execute
      mainHandler.post {
        // Skip artwork that arrives after the chapter has already changed.
        if (NovelTtsRuntime.currentChapter()?.chapterId != chapter.chapterId) return@post
        currentArtwork = bitmap
        updateMetadata(chapter, bitmap)
        updateNotification()
      }
    }
  }

  /**
   * Picks a decoder by the source's form: file URI, absolute path, http or https URL, otherwise a
   * plain path; any exception yields null.
   */
  private fun loadBitmap(source: String): Bitmap? {
    return runCatching {
      when {
        source.startsWith("file://", ignoreCase = true) ->
          BitmapFactory.decodeFile(Uri.parse(source).path)
        source.startsWith("/") -> BitmapFactory.decodeFile(File(source).absolutePath)
        source.startsWith("http://", ignoreCase = true) || source.startsWith("https://", ignoreCase = true) -> {
          // Both timeouts are 8000 ms, bounding how long the artwork thread can wait on the
          // network.
          val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            instanceFollowRedirects = true
            setRequestProperty("Referer", "https://novel-site.example/")
            setRequestProperty("Origin", "https://novel-site.example")
            setRequestProperty("User-Agent", "Mozilla/5.0")
            setRequestProperty("X-Client-Source", "app")
          }
          // decodeStream returns null for data it cannot decode, which loadArtwork treats as no
          // artwork.
          try {
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
          } finally {
            connection.disconnect()
          }
        }
        else -> BitmapFactory.decodeFile(source)
      }
    }.getOrNull()
  }

  /**
   * Built from the runtime snapshot: tapping reopens the launch activity, dismissing sends
   * ACTION_STOP, and three actions map to previous, play or pause, and next, all shown in the
   * compact view.
   */
  private fun buildNotification(): Notification {
    val snapshot = NovelTtsRuntime.snapshot()
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    val contentIntent = PendingIntent.getActivity(
      this,
      0,
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // Distinct request codes keep each button's PendingIntent separate.
    val previous = servicePendingIntent(ACTION_PREVIOUS, 1)
    // Sends pause while playing and play otherwise; FLAG_UPDATE_CURRENT lets the same request code
    // carry whichever action is current.
    val playPause = servicePendingIntent(if (snapshot.isPlaying) ACTION_PAUSE else ACTION_PLAY, 2)
    val next = servicePendingIntent(ACTION_NEXT, 3)
    val playPauseIcon = if (snapshot.isPlaying) R.drawable.ic_novel_tts_pause else R.drawable.ic_novel_tts_play
    val playPauseTitle = if (snapshot.isPlaying) "暂停" else "播放"

    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_novel_tts_notification)
      .setContentTitle(snapshot.chapterName.ifBlank { "小说朗读" })
      .setContentText(snapshot.bookName)
      .setLargeIcon(currentArtwork)
      .setContentIntent(contentIntent)
      .setDeleteIntent(servicePendingIntent(ACTION_STOP, 4))
      .setOnlyAlertOnce(true)
      .setOngoing(snapshot.isPlaying)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .addAction(Notification.Action.Builder(R.drawable.ic_novel_tts_previous, "上一章", previous).build())
      .addAction(Notification.Action.Builder(playPauseIcon, playPauseTitle, playPause).build())
      .addAction(Notification.Action.Builder(R.drawable.ic_novel_tts_next, "下一章", next).build())
      .setStyle(
        Notification.MediaStyle()
          .setMediaSession(mediaSession.sessionToken)
          .setShowActionsInCompactView(0, 1, 2)
      )
      .build()
  }

  /**
   * Skipped when the runtime is inactive, so a stopped session does not post its notification
   * again.
   */
  private fun updateNotification() {
    if (!NovelTtsRuntime.snapshot().isActive) return
    notificationManager.notify(NOTIFICATION_ID, buildNotification())
  }

  private fun servicePendingIntent(action: String, requestCode: Int): PendingIntent {
    return PendingIntent.getService(
      this,
      requestCode,
      Intent(this, NovelTtsService::class.java).setAction(action),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  /**
   * Low importance with no sound, vibration or badge, for a persistent playback control.
   */
  private fun createNotificationChannel() {
    val channel = NotificationChannel(
      CHANNEL_ID,
      "小说朗读",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "小说文字朗读播放控制"
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
    }
    notificationManager.createNotificationChannel(channel)
  }

  /**
   * Transient losses, including ones that allow ducking, pause and remember whether speech was
   * playing. A permanent loss pauses without resuming later. Regaining focus resumes only after a
   * transient pause that interrupted playback.
   */
  private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focus ->
    when (focus) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        // Remember whether playback should resume once focus returns.
        pausedByAudioFocus = NovelTtsRuntime.snapshot().isPlaying
        pauseInternal()
      }
      AudioManager.AUDIOFOCUS_LOSS -> {
        pausedByAudioFocus = false
        pauseInternal()
      }
      AudioManager.AUDIOFOCUS_GAIN -> {
        if (pausedByAudioFocus) {
          pausedByAudioFocus = false
          playInternal()
        }
      }
    }
  }

  /**
   * On API 26 and later the request is built once and kept, so abandonAudioFocus can pass the same
   * object; older versions use the listener-based calls.
   */
  private fun requestAudioFocus(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setOnAudioFocusChangeListener(audioFocusChangeListener)
        .build()
        .also { audioFocusRequest = it }
      audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        audioFocusChangeListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN
      ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
  }

  private fun abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(audioFocusChangeListener)
    }
  }

  private fun acquireWakeLock() {
    // 6 × 60 × 60 × 1000 ms is six hours, so the lock lapses by itself if never released.
    if (!wakeLock.isHeld) wakeLock.acquire(6 * 60 * 60 * 1000L)
  }

  /**
   * Checked with isHeld so every stop path can call it whether or not the lock was acquired.
   */
  private fun releaseWakeLock() {
    if (wakeLock.isHeld) wakeLock.release()
  }

  /**
   * Pauses when output is about to become noisy, such as headphones being unplugged.
   */
  private val becomingNoisyReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pauseInternal()
    }
  }

  private fun registerBecomingNoisyReceiver() {
    // The flag prevents double registration and tells onDestroy whether to unregister.
    if (noisyReceiverRegistered) return
    registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    noisyReceiverRegistered = true
  }

  /**
   * Replaces non-breaking spaces, squeezes tabs, carriage returns and spaces to one space,
   * collapses three or more newlines to two, and trims; blank text yields no segments.
   */
  private fun splitForSpeech(source: String): List<String> {
    val normalized = source
      .replace('\u00A0', ' ')
      .replace(Regex("[\\t\\r ]+"), " ")
      .replace(Regex("\\n{3,}"), "\n\n")
      .trim()
    if (normalized.isBlank()) return emptyList()

    // At most 1200 characters, and at least 100 below the engine's maximum input length.
    val limit = minOf(1200, TextToSpeech.getMaxSpeechInputLength() - 100)
    val result = mutableListOf<String>()
    // Split after sentence-ending punctuation, then cut over-long pieces, preferably at a comma or space.
    for (paragraph in normalized.split(Regex("(?<=[。！？!?；;…\\n])"))) {
      var remaining = paragraph.trim()
      if (remaining.isEmpty()) continue
      while (remaining.length > limit) {
        val window = remaining.substring(0, limit)
        val comma = window.lastIndexOfAny(charArrayOf('，', '、', ',', ' '))
        // A comma or space counts only in the window's second half; with limit 1200 one at index
        // 900 gives a 901-character piece ending in it, while one before index 600 makes the cut
        // fall at exactly 1200.
        val cut = if (comma >= limit / 2) comma + 1 else limit
        result += remaining.substring(0, cut).trim()
        remaining = remaining.substring(cut).trim()
      }
      if (remaining.isNotEmpty()) result += remaining
    }
    return result
  }

  /**
   * Not bindable; all control goes through start intents.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Invalidates first so late engine callbacks are dropped, then releases resources. Unregistering
   * is wrapped so a failure there does not skip the rest of cleanup, and shutdownNow interrupts
   * any artwork load in progress.
   */
  override fun onDestroy() {
    invalidateUtterance()
    releaseWakeLock()
    abandonAudioFocus()
    if (noisyReceiverRegistered) {
      runCatching { unregisterReceiver(becomingNoisyReceiver) }
      noisyReceiverRegistered = false
    }
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
    mediaSession.isActive = false
    mediaSession.release()
    artworkExecutor.shutdownNow()
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "novel_tts_playback"
    private const val NOTIFICATION_ID = 55031
    const val ACTION_START = "com.valdetro.novelapp.tts.START"
    const val ACTION_PLAY = "com.valdetro.novelapp.tts.PLAY"
    const val ACTION_PAUSE = "com.valdetro.novelapp.tts.PAUSE"
    const val ACTION_PREVIOUS = "com.valdetro.novelapp.tts.PREVIOUS"
    const val ACTION_NEXT = "com.valdetro.novelapp.tts.NEXT"
    const val ACTION_STOP = "com.valdetro.novelapp.tts.STOP"
    const val ACTION_RATE_CHANGED = "com.valdetro.novelapp.tts.RATE_CHANGED"

    /**
     * START and PLAY use startForegroundService so they can start the service from the background,
     * which requires it to call startForeground soon after; other actions use plain startService.
     */
    fun dispatch(context: Context, action: String) {
      val intent = Intent(context, NovelTtsService::class.java).setAction(action)
      if (action == ACTION_START || action == ACTION_PLAY) {
        ContextCompat.startForegroundService(context, intent)
      } else {
        context.startService(intent)
      }
    }
  }
}
