/*
 * Exposes native audio functions for playback, recording, encoding and decoding to Flutter over
 * the "zome/soundEngine" method channel. onMethodCall matches the method name and casts named
 * entries from the argument map to ByteArray or Int. It then calls the matching external function
 * and replies with null, a Boolean, an Int or a nullable ByteArray. startEncoding and
 * startDecoding return an Int session id, which Dart sends back as "sessionId" to the later encode
 * and decode calls. The init block registers the handler at construction.
 */
package com.pelvotec.zome

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SoundEngineChannel(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {

    private lateinit var methodChannel: MethodChannel

    /**
     * Each argument is read with an unchecked cast, so a missing key or a value of another type
     * throws from the cast before any native call is made.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialise" -> {
                this.initialise()
                result.success(null)
            }
            "uninitialise" -> {
                this.uninitialise()
                result.success(null)
            }
            "onResume" -> {
                this.onResume()
                result.success(null)
            }
            "onPause" -> {
                this.onPause()
                result.success(null)
            }
            "startPlaying" -> {
                // Flutter's standard codec delivers a Dart Uint8List as a ByteArray and an int
                // that fits in 32 bits as an Int; a larger int arrives as a Long, and the Int cast
                // fails.
                val arguments = call.arguments as Map<String, Any>
                val buffer = arguments["buffer"] as ByteArray
                val bufferLength = arguments["bufferLength"] as Int
                val sampleRate = arguments["sampleRate"] as Int
                val channels = arguments["channels"] as Int
                val bitsPerSample = arguments["bitsPerSample"] as Int
                startPlaying(buffer, bufferLength, sampleRate, channels, bitsPerSample)
                result.success(null)
            }
            "stopPlaying" -> {
                this.stopPlaying()
                result.success(null)
            }
            "isPlaying" -> {
                // This is the only branch that replies with a Boolean, taken straight from native
                // code.
                result.success(isPlaying())
            }
            "startRecording" -> {
                val arguments = call.arguments as Map<String, Any>
                val sampleRate = arguments["sampleRate"] as Int
                val channels = arguments["channels"] as Int
                val bitsPerSample = arguments["bitsPerSample"] as Int
                this.startRecording(sampleRate, channels, bitsPerSample)
                result.success(null)
            }
            "stopRecording" -> {
                this.stopRecording()
                result.success(null)
            }
            "readRecordingBuffer" -> {
                val arguments = call.arguments as Map<String, Any>
                val maxSamples = arguments["maxSamples"] as Int
                // A null from native code reaches Dart as null, so the Dart side receives either
                // bytes or null.
                result.success(this.readRecordingBuffer(maxSamples))
            }
            "startEncoding" -> {
                val arguments = call.arguments as Map<String, Any>
                val sampleRate = arguments["sampleRate"] as Int
                val channels = arguments["channels"] as Int
                // The returned Int is the session id for later encoding calls, and Dart must keep
                // it and send it back under "sessionId".
                result.success(startEncoding(sampleRate, channels))
            }
            "stopEncoding" -> {
                val arguments = call.arguments as Map<String, Any>
                val sessionId = arguments["sessionId"] as Int
                this.stopEncoding(sessionId)
                result.success(null)
            }
            "encodeChunk" -> {
                val arguments = call.arguments as Map<String, Any>
                val sessionId = arguments["sessionId"] as Int
                val chunk = arguments["chunk"] as ByteArray
                val chunkLength = arguments["chunkLength"] as Int
                this.encodeChunk(sessionId, chunk, chunkLength)
                result.success(null)
            }
            "readEncodingOutput" -> {
                val arguments = call.arguments as Map<String, Any>
                val sessionId = arguments["sessionId"] as Int
                // Replies with whatever encoded bytes native code returns for that session, or
                // null.
                result.success(readEncodingOutput(sessionId))
            }
            "startDecoding" -> {
                val arguments = call.arguments as Map<String, Any>
                val sampleRate = arguments["sampleRate"] as Int
                val channels = arguments["channels"] as Int
                result.success(this.startDecoding(sampleRate, channels))
            }
            "stopDecoding" -> {
                val arguments = call.arguments as Map<String, Any>
                val sessionId = arguments["sessionId"] as Int
                this.stopDecoding(sessionId)
                result.success(null)
            }
            "decodeData" -> {
                val arguments = call.arguments as Map<String, Any>
                val sessionId = arguments["sessionId"] as Int
                val encodedData = arguments["encodedData"] as ByteArray
                val encodedDataLength = arguments["encodedDataLength"] as Int
                // Decoded bytes, or null, come back in this same reply, while encoding needs a
                // separate readEncodingOutput call.
                result.success(decodeData(sessionId, encodedData, encodedDataLength))
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * These native implementations run synchronously on the thread that delivers method-channel
     * calls, which for Flutter is the platform main thread.
     */
    external fun initialise()
    external fun uninitialise()
    external fun onResume()
    external fun onPause()
    external fun startPlaying(buffer: ByteArray, bufferLength: Int, sampleRate: Int, channels: Int, bitsPerSample: Int)
    external fun stopPlaying()
    external fun isPlaying(): Boolean
    external fun startRecording(sampleRate: Int, channels: Int, bitsPerSample: Int)
    external fun stopRecording()
    external fun readRecordingBuffer(maxSamples: Int): ByteArray?
    external fun startEncoding(sampleRate: Int, channels: Int): Int
    external fun stopEncoding(sessionId: Int)
    external fun encodeChunk(sessionId: Int, chunk: ByteArray, chunkLength: Int)
    external fun readEncodingOutput(sessionId: Int): ByteArray?
    external fun startDecoding(sampleRate: Int, channels: Int): Int
    external fun stopDecoding(sessionId: Int)
    external fun decodeData(sessionId: Int, encodedData: ByteArray, encodedDataLength: Int): ByteArray?

    init {
        // Registers this object for "zome/soundEngine" during construction; the Dart side must use
        // the same channel name, and a handler set later on that name replaces this one.
        methodChannel = MethodChannel(messenger, "zome/soundEngine")
        methodChannel.setMethodCallHandler(this)
    }

}
