/*
 * Builds a new InstrumentScanner for the context on each call and returns its scan of the given
 * local folder.
 */
package com.lorvitro.multisampleplayer

import android.content.Context

import com.lorvitro.multisampleplayer.data.InstrumentScanner

import java.io.File

suspend fun scanBundledFolder(
    context: Context,
    folder: File
) = InstrumentScanner(context).scanLocalFolder(folder)
