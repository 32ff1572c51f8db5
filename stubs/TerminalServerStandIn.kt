/*
 * Stand-in for the terminal server, a host that can't be had here: a plain Terminal service on
 * 127.0.0.1:50061 that computes one screen of each kind the app draws from the requests it gets,
 * so that every job can be tried. It is not the real server and no part of the app.
 * Run alone: TerminalServerStandIn [--password TEXT] (the password defaults to "warehouse").
 */
package com.evdevo.warehouseterminal.stubs

import com.bridatra.networking.DisplayState
import com.bridatra.networking.SendInputRequest
import com.bridatra.networking.TerminalGrpc
import com.google.protobuf.ByteString
import com.google.protobuf.TextFormat
import com.sun.net.httpserver.HttpServer
import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class TerminalServerStandIn(private val password: String, private val imageUrl: String) :
    TerminalGrpc.TerminalImplBase() {

    private class Session {
        var screen = "menu"
        var counter = 0
        var salt = ByteArray(0)
        var waitUntil = 0L
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    override fun sendInput(request: SendInputRequest, observer: StreamObserver<DisplayState>) {
        val event = if (request.reqCase == SendInputRequest.ReqCase.REQ_NOT_SET) "open" else TextFormat.shortDebugString(
            request.toBuilder().clearSessionID().clearInputCounter().clearScreenWidthChars().clearScreenHeightChars())
        println("server: session ${request.sessionID.take(8)} counter ${request.inputCounter} $event")
        val session = sessions.getOrPut(request.sessionID) { Session() }
        val answer = synchronized(session) {
            answer(session, request).toBuilder().setInputCounter(++session.counter).build()
        }
        observer.onNext(answer)
        observer.onCompleted()
    }

    private fun answer(s: Session, r: SendInputRequest): DisplayState {
        val back = r.hasMenu() && r.menu.selection == -1 ||
            r.hasKeyboard() && r.keyboard.hasKeyCode() && r.keyboard.keyCode == SendInputRequest.KeyboardEvent.KeyCode.ESC
        return when {
            r.reqCase == SendInputRequest.ReqCase.REQ_NOT_SET -> mainMenu(s)
            s.screen == "menu" && r.hasMenu() -> when (r.menu.selection) {
                -1 -> done(s, "Main menu closed", "Back quits")
                0 -> input(s, "Type or scan")
                1 -> passwordChallenge(s)
                2 -> { s.waitUntil = System.currentTimeMillis() + 2000; pending(s) }
                3 -> error(s, "Something went wrong", "It clears itself")
                4 -> image(s)
                else -> mainMenu(s)
            }
            s.screen == "menu" -> mainMenu(s)
            back || s.screen == "done" || s.screen == "error" -> mainMenu(s)
            s.screen == "password" -> if (r.hasKeyboard() && r.keyboard.hasData() && answers(s.salt, r.keyboard.data))
                done(s, "Password accepted", "Enter: main menu") else error(s, "Wrong password", "")
            s.screen == "wait" -> if (System.currentTimeMillis() < s.waitUntil) pending(s)
                else done(s, "The wait is over", "Enter: main menu")
            else -> input(s, when {
                r.hasKeyboard() && r.keyboard.hasData() -> "Typed: ${r.keyboard.data}"
                r.hasKeyboard() -> "Key: ${r.keyboard.keyCode}"
                r.hasScanner() -> "Scanned: ${r.scanner.data} (${r.scanner.barcodeType})"
                r.hasTimeout() -> "Input timed out"
                else -> r.reqCase.name
            })
        }
    }

    /** The app's answer: base64 of the salt followed by PBKDF2WithHmacSHA1(password, salt). */
    private fun answers(salt: ByteArray, data: String): Boolean {
        val bytes = try { Base64.getMimeDecoder().decode(data) } catch (e: IllegalArgumentException) { return false }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 100000, 160)).encoded
        return bytes.contentEquals(salt + key)
    }

    private fun text(row: Int, text: String) = DisplayState.DisplayText.newBuilder().setRow(row).setText(text)

    private fun screen(s: Session, name: String, vararg texts: String): DisplayState.Builder {
        s.screen = name
        return DisplayState.newBuilder().apply { texts.forEachIndexed { row, t -> addTexts(text(row, t)) } }
    }

    private fun mainMenu(s: Session) = screen(s, "menu").setMenu(
        DisplayState.Menu.newBuilder().addTitle("MAIN MENU").setCancelText("Quit")
            .addAllOptions(listOf("Input", "Password", "Please wait", "Error", "Image"))
    ).build()

    private fun done(s: Session, vararg texts: String) = screen(s, "done", *texts).setTermInput(
        DisplayState.TerminalInput.newBuilder().setAllowKeyboard(true).setCursorRow(3).setInputWidth(1)
    ).build()

    private fun inputScreen(s: Session, vararg texts: String) = screen(s, "input", *texts).setTermInput(
        DisplayState.TerminalInput.newBuilder().setAllowKeyboard(true).setAllowScanner(true)
            .setCursorRow(3).setInputWidth(12).setDisallowEmptyInput(true).setInputTimeoutMS(60000)
            .setSound(DisplayState.TerminalInput.Sound.Good1)
    )

    private fun input(s: Session, last: String) = inputScreen(s, "INPUT", "Location 01-002", last)
        .addSpokenTexts(DisplayState.SpokenText.newBuilder().setText("01-002").addTags("pickLocation"))
        .addSpokenTexts(DisplayState.SpokenText.newBuilder().setText("Scan item")
            .setRepeatOptions(DisplayState.SpokenText.RepeatOptions.newBuilder().setNRepeats(2).setPauseMS(500)))
        .build()

    private fun image(s: Session) = inputScreen(s, "IMAGE", "Popup if enabled")
        .setPopupImage(DisplayState.ImageRef.newBuilder().setUrl(imageUrl)).build()

    private fun passwordChallenge(s: Session): DisplayState {
        s.salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return screen(s, "password", "PASSWORD").setPasswordChallenge(
            DisplayState.PasswordChallenge.newBuilder().setAlgorithm("PBKDF2WithHmacSHA1")
                .setSalt(ByteString.copyFrom(s.salt))
        ).build()
    }

    private fun pending(s: Session) = screen(s, "wait")
        .setPending(DisplayState.PendingRequest.getDefaultInstance()).build()

    private fun error(s: Session, vararg texts: String) = screen(s, "error")
        .setSound(DisplayState.Sound.Error).setErrorDisplay(
            DisplayState.ErrorDisplay.newBuilder().setTimeoutSec(3)
                .addAllTexts(texts.mapIndexed { row, t -> text(row + 5, t).build() })
        ).build()

    companion object {
        const val DefaultPassword = "warehouse"

        /** Starts the stand-in on 127.0.0.1:50061, and its image on an HTTP port of its own. */
        fun start(args: Array<String>): Server {
            val password = args.indexOf("--password").let { if (it >= 0) args[it + 1] else DefaultPassword }
            val image = File(System.getProperty("user.dir"), "stubs/box.png").readBytes()
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/box.png") { exchange ->
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, image.size.toLong())
                exchange.responseBody.use { it.write(image) }
            }
            http.start()
            val url = "http://127.0.0.1:${http.address.port}/box.png"
            return NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 50061))
                .addService(TerminalServerStandIn(password, url)).build().start()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args)
            println("Terminal server stand-in on 127.0.0.1:50061")
            server.awaitTermination()
        }
    }
}
