/*
 * Wraps the engine in a ShimPluginRegistry so that telveno.TelveNo, which registers through a
 * registrar, is attached under its class name.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Generated file. Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        telveno.TelveNo.registerWith(shimPluginRegistry.registrarFor("telveno.TelveNo"));
    }
}
