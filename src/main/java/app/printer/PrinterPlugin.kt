/*
 * Connects Flutter's Dart side to the PrinterManager printer object. Calls on the
 * blued_paper/methods channel are routed by onMethodCall to PrinterManager actions. Most of them
 * answer true or a status value, while print walks a JSON array of commands. Status bundles
 * observed from PrinterManager are pushed to the Dart stream on blued_paper/state while a listener
 * holds the sink. The activity callbacks attach or detach the activity in PrinterManager and add
 * or remove the status observer, so activity attachment must come before select, which uses
 * activity.
 */
package app.printer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Layout
import android.text.TextPaint
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.Observer

import app.bluetooth.PrinterManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * context and activity are lateinit, set by onAttachedToEngine and onAttachedToActivity, so any
 * call that uses them before those callbacks run throws UninitializedPropertyAccessException.
 */
class PrinterPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener,
    RequestPermissionsResultListener, EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var stateChannel: EventChannel
    /**
     * Non-null only while a Dart listener is subscribed; statusListener drops updates while it is
     * null.
     */
    private var stateSink: EventChannel.EventSink? = null
    /**
     * PrinterManager is referenced as an object, so every plugin instance drives the same shared
     * printer state.
     */
    private var printer: PrinterManager = PrinterManager

    private lateinit var context: Context
    private lateinit var activity: Activity
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "blued_paper/methods")
        channel.setMethodCallHandler(this)
        stateChannel = EventChannel(flutterPluginBinding.binaryMessenger, "blued_paper/state")
        stateChannel.setStreamHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Every branch answers result exactly once, and unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "paperStatus" -> result.success(printer.getPaperStatus())
            "batteryStatus" -> result.success(printer.getBatteryStatus())
            "testPrint" -> { printer.testPrint(); result.success(true) }
            "plattenStatus" -> result.success(printer.getPlattenStatus())
            "status" -> result.success(printer.getStatus())
            "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
            "connect" -> connect(call, result)
            "disconnect" -> disconnect(call, result)
            "select" -> selectPrinter(call, result)
            "print" -> printLines(call, result)
            else -> result.notImplemented()
        }
    }

    private fun printLines(call: MethodCall, result: Result) {
        // The arguments are turned into a string and parsed again as JSON, so Dart must send JSON
        // array text such as [{"type":"lineText","text":"Hi"}]; malformed text makes JSONArray
        // throw JSONException.
        val obj = JSONArray(call.arguments.toString())
        for(item in Array(obj.length()) { obj.get(it) }) {
            // Each element is parsed again as an object, so an element that is not a JSON object
            // throws here.
            val it = JSONObject(item.toString())
            // Items run in array order, and an unknown type only shows a toast and moves on;
            // result gets true only after every item has been handled.
            when (it["type"]) {
                "test"  -> {
                    printer.testPrint()
                }
                "lineFeed"  -> {
                    printer.lineFeed()
                }
                "lineText" -> {
                    printer.printLineText(it["text"].toString())
                }
                "unicode" -> {
                    // The casts require config to be an object with integer textSize and color and
                    // boolean fakeBoldText and underlineText, e.g. textSize 24 becomes 24.0f. A
                    // missing key makes JSONObject.get throw, and alignment must be a
                    // Layout.Alignment name such as ALIGN_CENTER.
                    val config = it["config"] as JSONObject
                    val text = it["text"].toString()
                    val align = Layout.Alignment.valueOf(it["alignment"] as String)
                    val textPaint = TextPaint()
                    textPaint.textSize = (config["textSize"] as Int).toFloat()
                    textPaint.color = config["color"] as Int
                    textPaint.isFakeBoldText = config["fakeBoldText"] as Boolean
                    textPaint.isUnderlineText = config["underlineText"] as Boolean
                    printer.printUnicodeText(text, align, textPaint)
                }
                "image" -> {
                    printer.printImage(it["path"] as String, 1)
                }
                else -> {
                    Toast.makeText(context, "No Printer for ${it["type"]}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        result.success(true)
    }

    private fun connect(call: MethodCall, result: Result) {
        printer.connect()
        result.success(true)
    }

    private fun disconnect(call: MethodCall, result: Result) {
        printer.disconnect()
        result.success(true)
    }

    private fun selectPrinter(call: MethodCall, result: Result) {
        Toast.makeText(context, "Select the Printer", Toast.LENGTH_SHORT).show()
        // Finishes any activity started from this one with request code 1, then disconnects before
        // selection starts, so selection begins without a live connection.
        activity.finishActivity(1)
        printer.disconnect()
        print(activity)
        printer.selectPrinter(activity)
        result.success(true)
    }

    /**
     * Only the channel handlers are cleared here, and the status observer is removed in the
     * activity detach callbacks.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        stateChannel.setStreamHandler(null)
    }

    /**
     * observeForever keeps statusListener registered with no lifecycle owner, so it stays active
     * until a detach callback removes it.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
        printer.getStatusObservable().observeForever(statusListener)
        printer.attachActivity(activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        printer.detachActivityForConfigChanges()
        // removeObserver runs only when hasObservers() returns true.
        if (printer.getStatusObservable().hasObservers()) {
            printer.getStatusObservable().removeObserver(statusListener)
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
        printer.reattachActivity()
        printer.getStatusObservable().observeForever(statusListener)
    }

    override fun onDetachedFromActivity() {
        printer.detachActivity()
        // Uses the same guarded removal as the config-change path, so a later attach can register
        // statusListener again.
        if (printer.getStatusObservable().hasObservers()) {
            printer.getStatusObservable().removeObserver(statusListener)
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Every permission result is forwarded to PrinterManager and reported as handled, whatever
        // the request code.
        printer.onRequestPermissionsResult(requestCode, permissions, grantResults)
        return true
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Activity results are claimed as handled without being read.
        return true
    }
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        stateSink = events
    }
    override fun onCancel(arguments: Any?) {
        stateSink = null
    }
    private val statusListener: Observer<Bundle> = Observer { status ->
        Log.d("printer status", status.getInt("RECEIPT_PRINTER_STATUS").toString())
        // Bundle.getInt yields 0 when the key is absent, and the value reaches Dart only while
        // stateSink is set.
        stateSink?.success(status.getInt("RECEIPT_PRINTER_STATUS"))
    }
}
