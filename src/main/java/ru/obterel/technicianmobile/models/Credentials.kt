package ru.obterel.technicianmobile.models

import java.io.Serializable

// Имя и пароль пользователя, с которыми каждая команда уходит на сервер.
data class Credentials(
    val username: String,
    val password: String
) : Serializable
