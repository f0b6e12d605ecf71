package com.maven.mavenflip.util.eventservice

import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * The app's event bus: a posted event reaches, on the poster's thread, every subscriber of
 * publisher at that moment.
 */
object EventService {
    /**
     * toSerialized lets posts from several threads reach subscribers one at a time. A
     * PublishSubject keeps no events, so late subscribers miss earlier posts.
     */
    val publisher: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        publisher.onNext(event)
    }
}
