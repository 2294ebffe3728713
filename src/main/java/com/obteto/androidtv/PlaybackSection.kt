package com.obteto.androidtv

// Stand-in until the player job joins (its PlaybackSection.kt replaces this file at the merge).
enum class PlaybackSection { TV, SERIES }
