/*
 * Gson-mapped user record: the date arrives as text under the "data" key and is parsed each time
 * date is read.
 */
package com.maven.mavenflip.model.neoflipND

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CardClubUserData {
    @SerializedName("data")
    var dateService: String = ""
    val date: Date?
        get() {
            val df = SimpleDateFormat("dd-MM-yyyy", Locale("pt", "BR"))
            // Empty text gives null; text not in dd-MM-yyyy form makes parse throw.
            if (dateService.isEmpty()) return null
            return df.parse(dateService)
        }
    var cpf: String = ""
    var name: String = ""
}
