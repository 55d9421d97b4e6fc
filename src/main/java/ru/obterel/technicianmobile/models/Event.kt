package ru.obterel.technicianmobile.models

import com.google.gson.annotations.SerializedName

// Представляет информацию о событии.
data class Event(var id: Int, var objectId: String, var time: String, @SerializedName("classname") var type: String, @SerializedName("desc") var description: String) {
}
