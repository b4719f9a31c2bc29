/*
 * The platform's default TLS (system trust store), with TLS 1.2 and 1.3 switched on for every
 * socket it makes, so devices whose platform leaves TLS 1.2 off by default (API 16-19) can still
 * reach servers that refuse older versions. socketFactory and trustManager go together into
 * OkHttp's sslSocketFactory; mqttSocketFactory also names the broker host on each socket (SNI),
 * because the MQTT client creates its sockets unconnected and without a host name.
 */
package com.brivatix.ai.utils

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object TlsCompat {

    private val MODERN_PROTOCOLS = listOf("TLSv1.2", "TLSv1.3")

    /** The system's default X.509 trust manager (the device's trusted CAs). */
    val trustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val sslContext: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
    }

    /** Socket factory backed by [trustManager], with TLS 1.2/1.3 enabled on each socket. */
    val socketFactory: SSLSocketFactory by lazy { ModernTlsSocketFactory(sslContext.socketFactory, null) }

    /** Like [socketFactory], and each socket also sends [host] as its SNI server name. */
    fun mqttSocketFactory(host: String): SSLSocketFactory = ModernTlsSocketFactory(sslContext.socketFactory, host)

    private class ModernTlsSocketFactory(
        private val delegate: SSLSocketFactory,
        private val sniHost: String?,
    ) : SSLSocketFactory() {

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        override fun createSocket(): Socket = patch(delegate.createSocket())
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            patch(delegate.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int): Socket = patch(delegate.createSocket(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            patch(delegate.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int): Socket = patch(delegate.createSocket(host, port))
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            patch(delegate.createSocket(address, port, localAddress, localPort))

        /**
         * Adds the modern protocols the socket supports to those already enabled, and sets the SNI
         * host when one was given: through SSLParameters from API 24, else through the platform
         * socket's setHostname where it has one.
         */
        private fun patch(socket: Socket): Socket {
            if (socket !is SSLSocket) return socket
            val extra = MODERN_PROTOCOLS.filter { it in socket.supportedProtocols }
            socket.enabledProtocols = (socket.enabledProtocols.toList() + extra).distinct().toTypedArray()
            // A host that is not a valid SNI name (e.g. an IP literal on some platforms) is left
            // to the client's own handling.
            if (sniHost != null) runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val params = socket.sslParameters
                    params.serverNames = listOf(SNIHostName(sniHost))
                    socket.sslParameters = params
                } else {
                    socket.javaClass.getMethod("setHostname", String::class.java).invoke(socket, sniHost)
                }
            }
            return socket
        }
    }
}
