/*
 * Lists the four screens: Dashboard, Library, Keys and Sequencer.
 */
package com.lorvitro.multisampleplayer

enum class Screen {
    Dashboard,
    Library,
    Keys,
    Sequencer,
}
