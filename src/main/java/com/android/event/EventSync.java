package com.android.event;

/**
 * Posted on EventBus when ServerData has kept a newly fetched server list.
 */
public class EventSync {
}
