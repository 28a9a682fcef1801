package expo.modules.pocketphone

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.TelecomManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.pocketphone.voice.VoiceBench
import java.io.File

/**
 * 55 seconds, in milliseconds.
 */
private const val UNLOCK_WAIT_MS = 55_000L

private const val REQ_SCREEN_CAPTURE = 7204

/**
 * What the app's JavaScript calls. Each function is thin: it hands on to the class that does the
 * work, and a thrown exception reaches JavaScript as the promise's rejection.
 */
class PocketPhoneModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw PhoneException("The app context is gone")

  override fun definition() = ModuleDefinition {
    Name("PocketPhone")

    Events("onCallsChanged", "onWhatsAppMessage")

    OnCreate {
      CallRegistry.onChange = { sendEvent("onCallsChanged", mapOf("calls" to calls())) }
      WhatsAppBridge.onMessage = { sendEvent("onWhatsAppMessage", emptyMap()) }
    }

    OnDestroy {
      CallRegistry.onChange = null
      WhatsAppBridge.onMessage = null
    }

    // --- Calls ----------------------------------------------------------------

    AsyncFunction("getCalls") { calls() }

    AsyncFunction("answerCall") {
      val call = CallRegistry.calls().map { it.second }.firstOrNull { it.state == Call.STATE_RINGING }
        ?: throw PhoneException("No ringing call")
      CallRegistry.answer(call)
    }

    AsyncFunction("endCall") {
      val call = CallRegistry.active() ?: CallRegistry.calls().firstOrNull()?.second
        ?: throw PhoneException("No call")
      call.disconnect()
    }

    AsyncFunction("sendDtmf") { digits: String ->
      SendDtmfFunction().invoke(arrayOf(digits))
    }

    AsyncFunction("setMuted") { muted: Boolean ->
      SetMutedFunction().invoke(arrayOf(muted))
    }

    AsyncFunction("placeCall") { number: String, purpose: String?, botId: String?, workspaceId: String? ->
      // The agent's line expects the call before it is dialled, so it can claim it in onAdded.
      if (LinkService.isPaired(context)) RootLine.expectOutbound(context, number, purpose, botId, workspaceId)
      telecom().placeCall(Uri.fromParts("tel", number, null), Bundle())
    }

    AsyncFunction("isDefaultDialer") { telecom().defaultDialerPackage == context.packageName }

    AsyncFunction("requestDefaultDialer") {
      val intent = context.getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_DIALER)
      appContext.currentActivity?.startActivity(intent)
        ?: context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // --- The rooted line ----------------------------------------------------------

    AsyncFunction("rootLinePair") { baseUrl: String, token: String, uid: String ->
      RootLine.configure(context, baseUrl, token, uid)
      RootLine.status(context)
    }

    AsyncFunction("rootLineUnpair") { RootLine.clear(context) }

    AsyncFunction("rootLineStatus") { RootLine.status(context) }

    AsyncFunction("rootAudioProbe") { RootCallAudio.probe(context) }

    AsyncFunction("setRootSpeaker") { on: Boolean -> RootCallAudio.setUseSpeaker(context, on) }

    // --- Pocket Link ----------------------------------------------------------------

    AsyncFunction("setLinkEnabled") { on: Boolean -> LinkService.setEnabled(context, on) }

    AsyncFunction("linkStatus") { LinkService.status(context) }

    AsyncFunction("linkHid") { report: List<Int> ->
      adapter().hid(ByteArray(report.size) { report[it].toByte() })
    }

    AsyncFunction("linkControl") { cmd: Int -> adapter().control(cmd) }

    AsyncFunction("setCallTap") { on: Boolean -> CallTap.setEnabled(context, on) }

    // --- Presence ---------------------------------------------------------------------

    AsyncFunction("setPresence") { json: String -> PocketPresence.setItems(context, json) }

    AsyncFunction("startAlwaysOn") { AlwaysOnService.start(context) }

    AsyncFunction("stopAlwaysOn") {
      context.startService(Intent(context, AlwaysOnService::class.java).setAction(AlwaysOnService.ACTION_STOP))
      Unit
    }

    // --- WhatsApp ---------------------------------------------------------------------

    AsyncFunction("whatsAppDrain") { WhatsAppBridge.drain() }

    AsyncFunction("whatsAppReply") { key: String, text: String -> WhatsAppBridge.reply(context, key, text) }

    AsyncFunction("whatsAppOpenChat") { key: String?, number: String, text: String ->
      WhatsAppBridge.openChat(context, key, number, text)
    }

    AsyncFunction("whatsAppSendFiles") { key: String?, number: String, uris: List<String>, mime: String, caption: String? ->
      val files = uris.map { File(Uri.parse(it).path ?: it) }
      WhatsAppBridge.sendFiles(context, key, number, files, mime, caption)
    }

    AsyncFunction("whatsAppFindMedia") { kind: String, sinceMs: Double ->
      WhatsAppBridge.findMedia(context, kind, sinceMs.toLong())
    }

    AsyncFunction("whatsAppDisarm") { WhatsAppBridge.disarm() }

    // --- Wav probes -------------------------------------------------------------------

    AsyncFunction("voiceBenchVad") { path: String -> VoiceBench.vad(context, path) }

    AsyncFunction("voiceBenchEot") { path: String -> VoiceBench.eot(context, path) }
  }

  private fun telecom() = context.getSystemService(TelecomManager::class.java)

  private fun adapter() = LinkService.link() ?: throw PhoneException("Pocket Link isn't connected")

  private fun calls(): List<Map<String, Any?>> = CallRegistry.calls().map { (id, call) ->
    val number = CallRegistry.number(call)
    mapOf(
      "id" to id,
      "number" to number,
      "name" to CallRegistry.contactName(context, number),
      "state" to when (call.state) {
        Call.STATE_RINGING -> "ringing"
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "dialing"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_HOLDING -> "holding"
        Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> "ended"
        else -> "other"
      },
    )
  }
}
