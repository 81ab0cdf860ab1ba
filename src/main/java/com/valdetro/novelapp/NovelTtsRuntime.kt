/*
 * Keeps one process-wide text-to-speech playback state: a chapter queue with no repeated
 * chapterId, a cursor into it, the current sentence, character progress, rate, play and pause
 * flags and an error message. Every method is synchronized on the object, so updates from
 * different threads do not interleave. replaceQueue starts a session and resets progress.
 * appendQueue and prependQueue extend the queue while keeping the cursor on the same chapter. The
 * move methods step the cursor and reset progress, and snapshot copies everything into an
 * immutable value.
 */
package com.valdetro.novelapp

object NovelTtsRuntime {
    private val chapters = mutableListOf<NovelTtsChapter>()
    /**
     * A value of -1 means no current chapter.
     */
    private var currentIndex = -1
    private var playing = false
    private var paused = false
    private var currentSentence = ""
    private var currentCharacter = 0
    private var totalCharacters = 0
    private var rate = 1.0f
    private var error = ""

    @Synchronized
    fun replaceQueue(next: List<NovelTtsChapter>, startChapterId: Long, nextRate: Float) {
        chapters.clear()
        chapters.addAll(next.distinctBy { it.chapterId })
        // Falls back to the first chapter when startChapterId is not queued, and to -1 when the
        // queue is empty.
        currentIndex = chapters.indexOfFirst { it.chapterId == startChapterId }
            .takeIf { it >= 0 }
            ?: chapters.indices.firstOrNull()
            ?: -1
        // Clamped to 0.5..2.0, so 3.0 is stored as 2.0.
        rate = nextRate.coerceIn(0.5f, 2.0f)
        playing = false
        paused = false
        error = ""
        currentSentence = ""
        currentCharacter = 0
        totalCharacters = 0
    }

    @Synchronized
    fun appendQueue(next: List<NovelTtsChapter>) {
        val existingIds = chapters.map { it.chapterId }.toHashSet()
        next.forEach { chapter ->
            if (existingIds.add(chapter.chapterId)) {
                chapters.add(chapter)
            }
        }
    }

    @Synchronized
    fun prependQueue(next: List<NovelTtsChapter>) {
        val existingIds = chapters.map { it.chapterId }.toHashSet()
        // Because existingIds grows as it filters, a chapterId repeated within next is kept only
        // once, at its first occurrence.
        val missing = next.filter { existingIds.add(it.chapterId) }
        if (missing.isEmpty()) return
        chapters.addAll(0, missing)
        if (currentIndex >= 0) {
            // Shifts the cursor past the inserted chapters: index 1 with two chapters prepended
            // becomes 3.
            currentIndex += missing.size
        }
    }

    @Synchronized
    fun currentChapter(): NovelTtsChapter? = chapters.getOrNull(currentIndex)

    @Synchronized
    fun getRate(): Float = rate

    @Synchronized
    fun moveNext(): NovelTtsChapter? {
        // At the end of the queue this returns null and changes nothing.
        if (currentIndex + 1 >= chapters.size) return null
        currentIndex += 1
        currentSentence = ""
        currentCharacter = 0
        totalCharacters = 0
        return chapters[currentIndex]
    }

    @Synchronized
    fun movePrevious(): NovelTtsChapter? {
        if (currentIndex <= 0) return null
        currentIndex -= 1
        currentSentence = ""
        currentCharacter = 0
        totalCharacters = 0
        return chapters[currentIndex]
    }

    @Synchronized
    fun setCurrentSentence(value: String): Boolean {
        // Returns whether the value changed, so callers can skip redundant updates.
        if (currentSentence == value) return false
        currentSentence = value
        return true
    }

    @Synchronized
    fun setProgress(current: Int, total: Int): Boolean {
        val boundedTotal = total.coerceAtLeast(0)
        // A negative total becomes 0, and current is clamped into 0..total, so 120 of 100 is
        // stored as 100.
        val boundedCurrent = current.coerceIn(0, boundedTotal)
        if (currentCharacter == boundedCurrent && totalCharacters == boundedTotal) return false
        currentCharacter = boundedCurrent
        totalCharacters = boundedTotal
        return true
    }

    @Synchronized
    fun setPlaybackState(isPlaying: Boolean, isPaused: Boolean) {
        playing = isPlaying
        paused = isPaused
    }

    @Synchronized
    fun setRate(nextRate: Float) {
        rate = nextRate.coerceIn(0.5f, 2.0f)
    }

    @Synchronized
    fun setError(message: String) {
        error = message
        // An error stops playback but leaves the paused flag unchanged.
        playing = false
    }

    @Synchronized
    fun clear() {
        chapters.clear()
        currentIndex = -1
        playing = false
        paused = false
        error = ""
        currentSentence = ""
        currentCharacter = 0
        totalCharacters = 0
    }

    @Synchronized
    fun snapshot(): NovelTtsSnapshot {
        val chapter = currentChapter()
        return NovelTtsSnapshot(
            isActive = chapter != null,
            isPlaying = playing,
            isPaused = paused,
            bookId = chapter?.bookId ?: 0L,
            chapterId = chapter?.chapterId ?: 0L,
            bookName = chapter?.bookName ?: "",
            chapterName = chapter?.chapterName ?: "",
            cover = chapter?.cover ?: "",
            currentSentence = currentSentence,
            progress = if (totalCharacters > 0) currentCharacter.toDouble() / totalCharacters else 0.0,
            currentCharacter = currentCharacter,
            totalCharacters = totalCharacters,
            rate = rate,
            queuedChapterIds = chapters.map { it.chapterId },
            error = error,
        )
    }
}
