package ru.obterel.technicianmobile.models

// Представляет информацию об аутентификации пользователя.
data class Auth(var token: String?, var authorized: Boolean)
