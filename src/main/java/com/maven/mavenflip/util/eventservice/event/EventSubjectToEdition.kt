/*
 * An EventService event that carries one int, index, to its subscribers.
 */
package com.maven.mavenflip.util.eventservice.event

class EventSubjectToEdition(val index: Int)
