/*
 * Enumerates the two key pages, Studio and Play, in declaration order.
 */
package com.lorvitro.multisampleplayer

enum class KeyPage {
    Studio,
    Play,
}
