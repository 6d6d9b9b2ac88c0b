/*
 * Empty class declaring no fields or methods.
 */
package com.fenvitor.player.library.data.cache;

public class DownloadListener {
}
