/*
 * Data class holding a chapter's book and chapter ids, names, cover and text.
 */
package com.valdetro.novelapp

data class NovelTtsChapter(
  val bookId: Long,
  val chapterId: Long,
  val bookName: String,
  val chapterName: String,
  val cover: String,
  val text: String,
)
