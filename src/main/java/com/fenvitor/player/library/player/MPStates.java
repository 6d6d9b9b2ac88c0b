package com.fenvitor.player.library.player;

/**
 * Declaration order is not lifecycle order: PREPARING comes after PREPARED.
 */
public enum MPStates {
    CREATED, //just created
    PREPARED, //after prepare
    STARTED, //after play()
    PAUSED, //after pause ()
    STOPPED, //after stop()
    ERROR, //after unhandled error
    PREPARING, //just before prepare
    END
}
