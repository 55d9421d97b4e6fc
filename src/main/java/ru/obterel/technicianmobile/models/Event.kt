package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

// Представляет информацию о событии.
@Entity
data class Event(@PrimaryKey(autoGenerate = true) var id: Int, var objectId: String, var time: String, @SerializedName("classname") var type: String, @SerializedName("desc") var description: String) {
}
