package expo.modules.pocketphone.voice.providers

import android.content.SharedPreferences
import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.Tts
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Map (STT, TTS) selections to concrete streaming providers, complete with key,
 * detected language, and a default voice.
 */
internal object Providers {

    val NAMES = mapOf(
        "deepgram" to "Deepgram", "elevenlabs" to "ElevenLabs", "cartesia" to "Cartesia",
        "azure-speech" to "Azure", "assemblyai" to "AssemblyAI",
        "inworld" to "Inworld", "fish-audio" to "Fish",
    )

    // Providers with a realtime (streaming) implementation.
    private val STT_IDS = setOf(
        "deepgram", "cartesia", "assemblyai", "azure-speech", // streaming ASR
    )
    private val TTS_IDS = setOf(
        "cartesia", "elevenlabs", "deepgram", "inworld", "fish-audio", // streaming TTS
    )

    // A BCP-47 locale for a detector reading ("ta" → "ta-IN"); null = auto.
    fun locale(language: String?): String? {
        // Blank, missing and "auto" all mean auto-detect, which callers pass on as a null locale.
        if (language.isNullOrBlank() || language == "auto") return null
        // Already a full tag such as "pt-BR": returned unchanged.
        if (language.contains('-')) return language
        // Bare codes in this table gain "-IN" ("ta" → "ta-IN"); any other bare code comes back as
        // given ("fr" → "fr").
        return mapOf(
            "en" to "en-IN", "hi" to "hi-IN", "ta" to "ta-IN", "te" to "te-IN",
            "bn" to "bn-IN", "mr" to "mr-IN", "gu" to "gu-IN", "kn" to "kn-IN",
            "ml" to "ml-IN",
        )[language] ?: language
    }

    // The bare ASR language form ("ta-IN" → "ta").
    fun base(locale: String?): String =
        locale?.substringBefore('-')?.takeIf { it.isNotBlank() && it != "auto" } ?: "en"

    /**
     * Falls back from display name to the raw id, then to "Speech" when the id is null.
     */
    fun name(provider: String?): String = NAMES[provider] ?: provider ?: "Speech"

    // Whether this (STT, TTS) pair has a realtime implementation at all.
    fun supports(stt: String, tts: String): Boolean = stt in STT_IDS && tts in TTS_IDS

    /**
     * optString yields "" for a missing key and "null" for a JSON null, so both count as unset
     * here.
     */
    private fun str(cfg: JSONObject, key: String): String? =
        cfg.optString(key).ifBlank { null }?.takeIf { it != "null" }

    // A streaming speech-to-text service for the configured provider.
    fun stt(cfg: JSONObject, language: String?): Stt {
        val loc = locale(language)
        val key = str(cfg, "key") ?: throw IllegalArgumentException("no key")
        return when (cfg.optString("provider")) {
            "deepgram" -> DeepgramStt(key, str(cfg, "model") ?: "nova-3", loc?.let { base(it) })
            "cartesia" -> CartesiaStt(key, str(cfg, "model") ?: "ink-2", base(loc))
            "assemblyai" -> AssemblyAiStt(key)
            "azure-speech" -> AzureStt(
                key,
                str(cfg, "region") ?: throw IllegalArgumentException("Azure needs a region"),
                loc ?: "en-IN",
            )
            else -> throw IllegalArgumentException(
                "No streaming speech-to-text for ${cfg.optString("provider")}.",
            )
        }
    }

    // A streaming text-to-speech service, with a default voice if none is set.
    fun tts(cfg: JSONObject, language: String?): Tts {
        val loc = locale(language); val key = str(cfg, "key") ?: throw IllegalArgumentException("no key")
        val provider = cfg.optString("provider")
        // Resolved before the switch, so an unknown provider still runs the lookup (cached as
        // null) before throwing.
        val voice = str(cfg, "voice") ?: defaultVoice(provider, key, loc)
        return when (provider) {
            "deepgram" -> DeepgramTts(key, voice)
            "cartesia" -> CartesiaTts(
                key, str(cfg, "model") ?: "sonic-3",
                voice ?: throw IllegalArgumentException("No Cartesia voice is available on this key."), base(loc),
            )
            "elevenlabs" -> ElevenLabsTts(key, str(cfg, "model") ?: "eleven_flash_v2_5", voice ?: "JBFqnCBsd6RMkjVDRZzb", if (loc != null) base(loc) else null)
            "inworld" -> InworldTts(key, voice ?: "Ashley", str(cfg, "model") ?: "inworld-tts-2", if (loc != null) base(loc) else null)
            "fish-audio" -> FishAudioTts(key, voice?.ifBlank { null })
            else -> throw IllegalArgumentException("No streaming text-to-speech for $provider.")
        }
    }

    // One default voice per (provider, locale), looked up once and remembered.
    private val voices = HashMap<String, String?>()
    // Persist resolved defaults across cold starts.
    @Volatile var prefs: SharedPreferences? = null

    // Short discovery calls with a tight timeout, for the default-voice lookup below.
    private val lookupHttp by lazy { Net.http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build() }

    private fun defaultVoice(provider: String, key: String, lang: String?): String? {
        // Keyed per provider and locale, e.g. "cartesia:ta-IN" or "deepgram:auto".
        val cacheKey = "$provider:${lang ?: "auto"}"
        synchronized(voices) {
            // A cached null also returns here, so a failed Cartesia lookup is not retried in this
            // process.
            if (cacheKey in voices) return voices[cacheKey]
            // Survives process death: avoids re-querying ElevenLabs/Cartesia /voices
            // on every launch just to rediscover the same voice.
            prefs?.getString("voice:$cacheKey", null)?.let {
                voices[cacheKey] = it; return it
            }
            // Lookups run while holding the lock, so concurrent callers wait for one query instead
            // of each making their own.
            val id: String? = when (provider) {
                "deepgram" -> "aura-2-thalia-en"
                "inworld" -> "Ashley"
                // Fish: an empty voice means none is set.
                "fish-audio" -> ""
                "elevenlabs" -> runCatching {
                    // Any network or parse failure, or an empty voice list, falls back to the
                    // fixed id below.
                    lookupHttp.newCall(Request.Builder().url("https://api.elevenlabs.io/v1/voices")
                        .header("xi-api-key", key).build()).execute().use { resp ->
                        JSONObject(resp.body?.string() ?: "{}").optJSONArray("voices")
                            ?.optJSONObject(0)?.optString("voice_id")
                    }
                }.getOrNull() ?: "JBFqnCBsd6RMkjVDRZzb"
                "cartesia" -> runCatching {
                    // A failure here yields null, which tts() reports as no Cartesia voice being
                    // available.
                    lookupHttp.newCall(Request.Builder()
                        .url("https://api.cartesia.ai/voices?limit=20&language=${base(lang)}")
                        .header("x-api-key", key).header("cartesia-version", "2025-04-16").build()
                    ).execute().use { resp ->
                        (JSONObject(resp.body?.string() ?: "{}").optJSONArray("data")
                            ?: JSONArray()).optJSONObject(0)?.optString("id")
                    }
                }.getOrNull()
                else -> null
            }
            voices[cacheKey] = id
            // Only non-null ids are persisted, so a failed lookup is retried after a restart;
            // Fish's "" is persisted.
            id?.let { prefs?.edit()?.putString("voice:$cacheKey", it)?.apply() }
            return id
        }
    }
}
