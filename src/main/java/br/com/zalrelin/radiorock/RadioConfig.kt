/*
 * Compile-time constant endpoints for the audio stream, song requests and website.
 */
package br.com.zalrelin.radiorock

object RadioConfig {
    const val STREAM_URL = "https://stream.example:6780/stream/"
    const val REQUEST_URL = "https://radio-station.example/pedido.php"
    const val WEBSITE_URL = "https://radio-station.example"
}
