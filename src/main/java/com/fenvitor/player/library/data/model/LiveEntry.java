/*
 * Entry subtype that adds no fields or behaviour of its own.
 */
package com.fenvitor.player.library.data.model;

public class LiveEntry extends Entry {

}
