package g5

import P2.c_2

/** Receptor del motor de ubicación: recibe cada resultado que entrega EngineLocationCallback con idx 1. */
interface a_2 {
    fun e(result: c_2)
}
