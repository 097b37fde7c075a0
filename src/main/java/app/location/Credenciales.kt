package app.location

/**
 * Credenciales para enviar puntos.
 */
internal data class Credenciales(val urlBase: String, val token: String)
