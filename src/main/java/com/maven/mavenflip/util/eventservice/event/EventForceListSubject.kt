/*
 * An EventService event that carries one int, jumpTo, to its subscribers.
 */
package com.maven.mavenflip.util.eventservice.event

class EventForceListSubject(val jumpTo: Int)
