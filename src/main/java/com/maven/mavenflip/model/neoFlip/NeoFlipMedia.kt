package com.maven.mavenflip.model.neoFlip

import java.util.Date

/**
 * Every field defaults to an empty or zero value, and date defaults to the moment of construction.
 */
class NeoFlipMedia : java.io.Serializable {


    /**
     * Counted in seconds, so 90 means a minute and a half.
     */
    var duration: Int = 0 //Duração do video em Segundos

    var views: Int = 0 //Quantidade de pessoas que visualizaram

    var title: String = "" //Titulo do video

    var id: String = ""

    var url: String = "" //URL em si / verificar a forma como envia

    var date: Date = Date() //data que ele foi postado

    var channel: String = "" //Canal ao qual pertence essa midia

    var thumbnail: String = "" //thumbnail / verificar a forma como envia

    var description: String = "" //Descrição do video

    var preview: String = "" //thumbnail menor poassivel do video
}
