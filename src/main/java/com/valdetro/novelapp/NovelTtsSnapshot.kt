/*
 * Immutable copy of the playback state built by NovelTtsRuntime.snapshot. Zero ids and empty
 * strings appear when no chapter is current.
 */
package com.valdetro.novelapp

data class NovelTtsSnapshot(
    val isActive: Boolean,
    val isPlaying: Boolean,
    val isPaused: Boolean,
    val bookId: Long,
    val chapterId: Long,
    val bookName: String,
    val chapterName: String,
    val cover: String,
    val currentSentence: String,
    val progress: Double,
    val currentCharacter: Int,
    val totalCharacters: Int,
    val rate: Float,
    val queuedChapterIds: List<Long>,
    val error: String,
)
