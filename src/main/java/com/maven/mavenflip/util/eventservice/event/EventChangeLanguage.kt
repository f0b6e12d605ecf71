/*
 * Carries no data; openLanguage posts it through EventService once a language is applied.
 */
package com.maven.mavenflip.util.eventservice.event

class EventChangeLanguage
